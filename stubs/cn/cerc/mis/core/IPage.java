// Stand-in for the host framework's page: what a form method returns; execute writes it to the
// form's response (HTML, redirect, JSON or file) and returns null, or returns text for the host
// to write.
package cn.cerc.mis.core;

import java.io.IOException;

import jakarta.servlet.ServletException;

public interface IPage {

    IForm getForm();

    String execute() throws ServletException, IOException;
}
