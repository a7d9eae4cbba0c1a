// Stand-in Boolean field property added to an entity type at run time.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
