package wfr.web.actions;

public class JspAction extends wfr.web.Action {
}
