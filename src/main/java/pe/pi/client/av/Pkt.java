/*
 * Holds a copied RTP payload with its header fields, plus mutable flags for queue, encryption and
 * resend state, and orders packets by sequence number.
 */
package pe.pi.client.av;

public class Pkt implements Comparable {

    public final byte[] payload;
    public final long stamp;
    public final int ssrc;
    public final long seqno;
    public final int mark;
    public boolean queued = false;
    public boolean encrypted = false;
    public boolean resend = false;
    public final int ptype;

    public Pkt(byte[] payload, long stamp, int ssrc, long seqno, int ptype, int mark) {
        // The payload is copied, so later reuse of the caller's buffer cannot change it.
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
        this.stamp = stamp;
        this.seqno = seqno;
        this.ssrc = ssrc;
        this.mark = mark;
        this.ptype = ptype;
    }

    /**
     * Ascending by seqno, so seqno 5 compared with 7 gives -1. A non-Pkt argument throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        long oseq = ((Pkt) o).seqno;
        return (oseq == seqno) ? 0 : (oseq < seqno) ? 1 : -1;
    }

    /**
     * Two packets are equal when seqno, stamp and ssrc match; payload, ptype and mark are ignored.
     */
    public boolean equals(Object o) {
        Pkt q = (Pkt) o;
        return ((q.seqno == seqno) && (q.stamp == stamp) && (q.ssrc == ssrc));
    }

}
