<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<%-- ContainerTest's page: a helper of 002_api after the page controller reads the request it hands on --%>
<wfr:controller requiresAuthentication="false">body</wfr:controller>
authenticated=<%= net.alrito.api.utils.WebrunUtils.isAuthenticated("X") %>
