// Stand-in user service handed to permission filters.
package kd.bos.servicehelper.user;

public class UserService {
}
