// Stand-in annotation: a getter that is a list of serialized objects of one type.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {
	Class<?> collectionItemPropertyType();
}
