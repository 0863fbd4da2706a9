/*
 * Declares an empty package-private class that holds no state and does no work.
 */
package b2b.platform.connector;

class ProviConnectorSocketBi$1 {}
