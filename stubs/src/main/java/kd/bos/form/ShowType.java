// Stand-in ways a form is shown.
package kd.bos.form;

public enum ShowType {
	Modal, NonModal, InContainer, MainNewTabPage, NewTabPage, NewWindow, Floating, InCurrentForm
}
