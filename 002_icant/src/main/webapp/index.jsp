<% response.sendRedirect("faces/main.jsp"); %>
