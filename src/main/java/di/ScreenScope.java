package di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** The life of one screen's component: it depends on the app's @Singleton component.AppComponent. */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ScreenScope {
}
