/*
 * Stand-in for the recognition SDK's request (dalbelia.idcard.android.b, named as in the SDK), which
 * no registry serves: the fields CameraActivity sets. c the document type, r the developer code, g
 * the image to read (k: a picked image), f the head image to write, z a preview frame of H x I
 * (or A x B with the MRZ box C, D, E, F, G).
 */
package dalbelia.idcard.android;

public class b {
	public int b;
	public int c;
	public String d;
	public boolean e;
	public String f;
	public String g;
	public boolean h;
	public String i;
	public String j;
	public boolean k;
	public String l;
	public String p;
	public String r;
	public int t;
	public boolean w;
	public byte[] z;
	public int A;
	public int B;
	public int C;
	public int D;
	public int E;
	public int F;
	public int G;
	public int H;
	public int I;
	public boolean J;
}
