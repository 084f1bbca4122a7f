package com.jalvelio.util.jacob;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class JacobUtils {
	/**Check Dispatch is null, and call Dispatch.safeRelease
	 * 
	 * @param ax the component to release
	 */
	public static void safeRelease(ActiveXComponent ax) {safeRelease((Dispatch)ax);}
	/**Check Dispatch is null, and call Dispatch.safeRelease
	 * 
	 * @param d the object to release
	 */
	public static void safeRelease(Dispatch d) {
		// A null handle is ignored, so this can be called in every finally block without a guard.
		if(d == null)
			return;
		try {
			d.safeRelease();
		}
		catch(Exception e) {
			// Failures are printed, not rethrown, so a failing release does not replace an
			// exception already propagating.
			e.printStackTrace();
		}
	}
	
	/**close the connection on CATCH and FINALLY's. prevents NPE's. Ignores exceptions
	 * 
	 * @param c connection to close
	 */
	public static void close(Connection c) {
		// Same rule as safeRelease: null is ignored and errors are only printed.
		if(c == null)
			return;
		try {
			c.Close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**close the recordset on CATCH and FINALLY's. prevents NPE's. Ignores exceptions
	 * 
	 * @param rs recordset to close
	 */
	public static void close(Recordset rs) {
		if(rs == null)
			return;
		try {
			rs.Close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**using a recordset, will loop through each record and build a String[] of its field values.
	 * The fields and the recordset are released afterwards.
	 * 
	 * @param rs recordset to read
	 * @return list with one String[] per record
	 */
	public static List buildListFromRs(Recordset rs) {
		List items = new ArrayList();
		Fields fields = null;
		try {
			fields = rs.getFields();
			int numFields = fields.getCount();
			// An empty recordset returns an empty list, and the finally block still releases
			// fields and rs.
			if(rs.getEOF())
				return items;
			rs.MoveFirst();
			while(!rs.getEOF()) {
				String[] nextItem = new String[numFields];
				for(int i=0;i<fields.getCount();i++) {
					Field f = fields.getItem(i);
					try {
						nextItem[i] = f.getValue().toString();
					} finally {
						// Each Field is released straight after it is read, even when reading its
						// value throws.
						safeRelease(f);
					}
				}
				items.add(nextItem);
				rs.MoveNext();
			}
		}
		finally {
			safeRelease(fields);
			// The recordset is released here on every path, so callers must not use rs after this
			// returns.
			JacobUtils.safeRelease(rs);
		}
		return items;
	}
}
