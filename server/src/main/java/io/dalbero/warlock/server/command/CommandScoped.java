/*
 * Scope annotation for objects that live for one command run; CommandModule binds it to a
 * singleton scope for each injector.
 */
package io.dalbero.warlock.server.command;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ScopeAnnotation
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CommandScoped {}
