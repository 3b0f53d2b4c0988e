<%--
  The /uiedit web app's start page: lists the files of its workdir context parameter.
--%>
<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, java.util.Arrays" %>
<%
    File aWorkDir = new File(application.getInitParameter("workdir"));
    String[] aNames = aWorkDir.list();
    if (aNames != null) {
        Arrays.sort(aNames);
    }
%>
<!DOCTYPE html>
<html>
<head><title>LUI UI editor</title></head>
<body>
<h1><%= aWorkDir.getPath() %></h1>
<ul>
<% for (String aName : aNames == null ? new String[0] : aNames) { %>
<li><%= aName %></li>
<% } %>
</ul>
</body>
</html>
