// Stand-in for the installer's p2 model module: a p2 MatchQuery over installable units; its
// subclasses decide each candidate in isMatch(Object).
package com.ibm.cic.p2.model.internal;

import org.eclipse.equinox.p2.query.MatchQuery;

@SuppressWarnings({ "deprecation", "rawtypes" })
public abstract class P2MatchQuery extends MatchQuery {

	@Override
	public abstract boolean isMatch(Object candidate);
}
