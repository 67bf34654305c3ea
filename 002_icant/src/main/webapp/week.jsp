<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f"%>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h"%>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c"%>
<%@ taglib uri="http://java.sun.com/jsp/jstl/sql" prefix="sql"%>
<%@ taglib uri="/WEB-INF/calendar.tld" prefix="cal"%>
<f:view>
<html>
<head><title>iCanteen - týden</title><link rel="stylesheet" type="text/css" href="${pageContext.request.contextPath}/css/icant.css"/></head>
<body>
<%@ include file="/WEB-INF/jspf/user.jspf"%>
<c:if test="${sessionScope.isAuthorized == 'true'}">
<c:if test="${gs.tydenniAvailable}"><cal:week/></c:if>
<%@ include file="/WEB-INF/jspf/day.jspf"%>
</c:if>
</body>
</html>
</f:view>
