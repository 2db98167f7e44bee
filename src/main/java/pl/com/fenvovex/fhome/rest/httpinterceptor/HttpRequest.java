package pl.com.fenvovex.fhome.rest.httpinterceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * mark methods that sends http requests
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface HttpRequest {}
