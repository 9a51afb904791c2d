// Stand-in for the uni-app runtime's annotation marking a module method callable from JS (the
// runtime that loads the plug-in is not served by any registry here).
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /**
     * Whether the runtime calls the method on the UI thread.
     */
    boolean uiThread() default true;
}
