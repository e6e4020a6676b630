package wfr.web;

public class Controller extends javax.servlet.http.HttpServlet {
}
