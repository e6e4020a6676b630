<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<%-- ContainerTest's page: the message, param and import tags and the EL functions, fed from the request --%>
message=<wfr:message key="{1}/{0}" useProperties="false"><wfr:param value="${param.a}"/><wfr:param value="unused"> ${param.b} </wfr:param></wfr:message>
js=<wfr:message key="{0}" useProperties="false" js="true"><wfr:param value="${param.a}"/></wfr:message>
<wfr:message key="ERROR_ERROR_NOT_SPECIFIED" var="stored"/>stored=${stored}
import=<wfr:import src=" ${param.src} " version="${param.version}"/>
locales=${not empty wfr:locales()['en_US']}
<% if (request.getParameter("orphan") != null) { %><wfr:param value="orphan"/><% } %>
