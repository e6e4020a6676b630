<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<%-- ContainerTest's page of the admin controller tag --%>
<wfr:adminController requiresAuthentication="${param.open != 'true'}"/>
admin page
