<%--
  The root web app's start page: opens a seance with the LUI server through the LUIInternal
  attribute that TomcatServer sets, reads the server's first line, sends one line and reads the
  answer.
--%>
<%@ page contentType="text/html; charset=UTF-8" import="java.io.*, java.util.function.Function" %>
<%
    @SuppressWarnings("unchecked")
    Function<Object, Object[]> aCreateSession = (Function<Object, Object[]>) application.getAttribute("LUIInternal");
    Object[] aEnds = aCreateSession.apply(null);
    String aGreeting;
    String aAnswer;
    try (BufferedReader aIn = new BufferedReader((Reader) aEnds[0]); Writer aOut = (Writer) aEnds[1]) {
        aGreeting = aIn.readLine();
        aOut.write("Hello from " + request.getRemoteAddr() + "\n");
        aOut.flush();
        aAnswer = aIn.readLine();
    }
%>
<!DOCTYPE html>
<html>
<head><title>LUI</title></head>
<body>
<h1>LUI</h1>
<p id="greeting"><%= aGreeting %></p>
<p id="answer"><%= aAnswer %></p>
</body>
</html>
