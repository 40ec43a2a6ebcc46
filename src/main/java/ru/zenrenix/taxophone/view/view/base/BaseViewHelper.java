package ru.zenrenix.taxophone.view.view.base;

/** The helper a BaseView keeps once its content is set up (MapViewBase makes one in onViewReady). */
public class BaseViewHelper {
}
