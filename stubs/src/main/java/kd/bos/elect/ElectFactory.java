// Stand-in elector factory: a new elector for each election name.
package kd.bos.elect;

public class ElectFactory {
	public static Elector getElector(String name) {
		return new Elector();
	}
}
