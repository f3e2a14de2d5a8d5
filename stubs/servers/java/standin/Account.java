/*
 * Stand-in servers (outside the app): one owner's account, as the sign-in service, the recorder
 * and the TV site hold it. Paid services start unpaid; only a test's own call sets them.
 */
package standin;

public class Account {
	public final String id;
	final String password;
	/** The password the recorder itself checks: the account's, unless the owner changed it there. */
	String recorderPassword;
	/** The recorder's generation: "3" (API 3) or "2" (API 2). */
	final String gtvver;
	/** Whether the recorder answers on its local address, and on its global one. */
	boolean localReachable = true;
	boolean globalReachable = true;
	boolean p2p;
	String p2pDid = "";
	String p2pAeskey = "";
	int downlimit = 3;
	String downlimitExpire = "2000/01/01 00:00:00";
	boolean deladview;
	String deladviewExpire = "2000/01/01 00:00:00";
	/** Whether the recorder honours a download's byte Range, or sends the whole file (200) anyway. */
	boolean honoursRange = true;
	/** The programmes on the recorder. */
	final java.util.List<Recording> recordings = new java.util.concurrent.CopyOnWriteArrayList<>();

	public Account(String id, String password, String gtvver) {
		this.id = id;
		this.password = password;
		this.recorderPassword = password;
		this.gtvver = gtvver;
	}

	/** The owner changed the password on the recorder only, so the recorder refuses the account's. */
	public Account recorderPassword(String password) {
		recorderPassword = password;
		return this;
	}

	/** Where the recorder can be reached from: its local address, its global one, both or neither. */
	public Account reachable(boolean local, boolean global) {
		localReachable = local;
		globalReachable = global;
		return this;
	}

	/** The P2P service for this recorder, with its device id and key. */
	public Account p2p(String did, String aeskey) {
		p2p = true;
		p2pDid = did;
		p2pAeskey = aeskey;
		return this;
	}

	/** The recorder sends the whole file whatever Range is asked for. */
	public Account ignoringRange() {
		honoursRange = false;
		return this;
	}

	/** Programmes the recorder holds. */
	public Account recordings(Recording... list) {
		recordings.addAll(java.util.Arrays.asList(list));
		return this;
	}

	/** The owner deleted this programme on the recorder. */
	public void delete(String gtvid) {
		recordings.removeIf(r -> r.gtvid.equals(gtvid));
	}

	/** Paid: a higher download limit until the given time ("yyyy/MM/dd HH:mm:ss"). */
	public Account paidDownlimit(int limit, String expire) {
		downlimit = limit;
		downlimitExpire = expire;
		return this;
	}

	/** Paid: ad removal until the given time ("yyyy/MM/dd HH:mm:ss"). */
	public Account paidAdRemoval(String expire) {
		deladview = true;
		deladviewExpire = expire;
		return this;
	}
}
