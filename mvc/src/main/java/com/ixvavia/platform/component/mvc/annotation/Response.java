/*
 * Describes one outcome by name, which defaults to success, with one slot for each response kind,
 * and Action.responses holds an array of these. An annotation member cannot default to null, so
 * every slot defaults to its kind's annotation with empty set to true. A reader finds which slots
 * were filled by checking empty(). No @Target is given, and the annotation is kept at run time.
 */
package com.ixvavia.platform.component.mvc.annotation;

import com.ixvavia.platform.component.mvc.annotation.response.Alert;
import com.ixvavia.platform.component.mvc.annotation.response.Confirm;
import com.ixvavia.platform.component.mvc.annotation.response.Forward;
import com.ixvavia.platform.component.mvc.annotation.response.JSON;
import com.ixvavia.platform.component.mvc.annotation.response.Javascript;
import com.ixvavia.platform.component.mvc.annotation.response.Redirect;
import com.ixvavia.platform.component.mvc.annotation.response.Text;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Response {

    public abstract String name() default "success";

    public abstract Alert alert() default @Alert(empty = true);

    public abstract Confirm confirm() default @Confirm(empty = true);

    public abstract Forward forward() default @Forward(empty = true);

    public abstract Redirect redirect() default @Redirect(empty = true);

    public abstract JSON json() default @JSON(empty = true);

    public abstract Text text() default @Text(empty = true);

    public abstract Javascript javascript() default @Javascript(empty = true);

}
