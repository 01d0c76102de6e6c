<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Hello</title></head>
<body><h1>Hello from JSP</h1><p>Request: <%= request.getRequestURI() %></p></body></html>
