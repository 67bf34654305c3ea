<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f"%>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h"%>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c"%>
<f:view>
<html>
<head><title>iCanteen - nastavení</title></head>
<body>
<%@ include file="/WEB-INF/jspf/user.jspf"%>
<c:if test="${sessionScope.isAuthorized == 'true'}">
<h:form id="settings">
    Telefon: <h:inputText id="mobil" value="#{SecurityFunction.userBean.mobil}"/><br/>
    E-mail: <h:inputText id="email" value="#{SecurityFunction.userBean.email}"/><br/>
    <h:commandButton id="ulozit" value="Uložit" action="#{SecurityFunction.userController.userSaveSettingAction}"/>
</h:form>
<h:form id="passwordSetting">
    Stávající heslo: <h:inputSecret id="passwordcurrent" value="#{SecurityFunction.userBean.passwordcurrent}"/><br/>
    Nové heslo: <h:inputSecret id="password" value="#{SecurityFunction.userBean.password}"/><br/>
    <h:commandButton id="zmenit" value="Změnit heslo" action="#{SecurityFunction.userController.passwordSaveSettingAction}"/>
    <h:messages id="errorMessage"/>
</h:form>
<h:form id="service">
    <h:commandButton id="prepocetDotaci" value="Přepočítat dotace" action="#{SecurityFunction.userController.service_prepocetDotaciAction}"/>
</h:form>
</c:if>
</body>
</html>
</f:view>
