<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<%-- Example page: the page controller (session handle and access checks of the system named by the
     request), a localised message with a parameter, a script import and the EL functions. --%>
<wfr:controller requiresAuthentication="false" showLoadTime="false">
<p>System loaded.</p>
</wfr:controller>
<html>
<body>
<p>Runtime version ${wfr:version()}, charset ${wfr:charset()}, edition ${wfr:type()}</p>
<p><wfr:message key="Hello, {0}!" useProperties="false"><wfr:param value="${empty param.user ? 'guest' : param.user}"/></wfr:message></p>
<wfr:import src="index.js"/>
</body>
</html>
