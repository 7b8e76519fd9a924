/*
 * An empty type that declares no fields, methods or constructors.
 */
package com.evdatec.signage.application;

public final class BaseApplication_ComponentTreeDeps {
}
