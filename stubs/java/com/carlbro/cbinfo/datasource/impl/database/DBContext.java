/* Stand-in for the host server's API: the context a command runs in; it carries nothing here. */
package com.carlbro.cbinfo.datasource.impl.database;

public class DBContext {
}
