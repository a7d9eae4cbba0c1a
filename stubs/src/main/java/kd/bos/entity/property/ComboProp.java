// Stand-in Combo field property added to an entity type at run time.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
