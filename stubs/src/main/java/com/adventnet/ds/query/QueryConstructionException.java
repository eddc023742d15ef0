// Stand-in for the host framework: a query that cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
