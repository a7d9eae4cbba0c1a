// Stand-in main page service of a tenant: its custom logo.
package kd.bos.login;

public interface IMainPageFacadeService {
	String getLogoUrl();
}
