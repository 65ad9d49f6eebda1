/*
 * Marks sinks that RTPAVMux gives a private copy of each audio payload unless they come last.
 */
package pe.pi.client.av;

public interface DirtyMarkedRTPDataSink extends RTPMarkedDataSink {
    
}
