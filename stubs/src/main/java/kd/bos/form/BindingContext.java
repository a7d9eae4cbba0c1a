// Stand-in binding context of a control's data binding (the cards pass none).
package kd.bos.form;

public class BindingContext {
}
