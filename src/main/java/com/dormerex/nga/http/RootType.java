package com.dormerex.nga.http;

/**
 * The type of root resource that we want to open: top (server), application
 * (webapp) or below app (the 'service' level.) This is mapped to an enum in
 * ngahttp.
 */
public enum RootType {
  SERVER_ROOT,  // Tied to the server level: get a list of webapps.
  WEBAPP_ROOT,  // Tied to a webapp: get the list of JSON resources associated
                // with this webapp.
  SERVICE_ROOT; // Tied to a specific REST service.
}
