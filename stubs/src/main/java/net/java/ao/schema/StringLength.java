/*
 * Stand-in for the column-length annotation that net.java.ao 0.8.2 lacks. The ActiveObjects
 * stand-in (stub.ActiveObjectsImpl) makes a column so marked a TEXT column.
 */
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength
{
    int UNLIMITED = -1;

    int value();
}
