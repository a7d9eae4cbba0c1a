// Stand-in form controller: reloads a view's data.
package kd.bos.mvc.form;

public interface IFormController {
	void loadData();
}
