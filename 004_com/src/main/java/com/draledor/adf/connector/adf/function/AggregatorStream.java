/*
 * Receives finished aggregate groups one at a time; lastSend marks the end.
 */
package com.draledor.adf.connector.adf.function;

public interface AggregatorStream {
	void send(AggregateItem aggregateItem);
	void lastSend();
}
