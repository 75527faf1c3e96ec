// Stand-in for the installer's selection expander: a plain context state, filled by the host.
package com.ibm.cic.common.core.model.expander;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.utils.MapSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Holds one context's selection state in public collections that the caller fills directly, and
 * the getters return those same collections. A missing entry gives a fresh empty map or list that
 * is not stored back. getSelectedIUs keeps those of a fragment's units whose parent is the very
 * same shareable unit object.
 */
public class ContextState implements IContextState {
	private final IIdentity identity;
	private final String fullId;
	private final boolean root;
	public final List<IShareableEntity> entities = new ArrayList<IShareableEntity>();
	public final Map<IShareableEntity, Map<IIdentity, VersionRange>> tolerances = new HashMap<IShareableEntity, Map<IIdentity, VersionRange>>();
	public final Map<IShareableEntity, List<IInstallableUnit>> ius = new HashMap<IShareableEntity, List<IInstallableUnit>>();
	public final Map<ISuFragment, List<IShareableUnit>> fragmentMap = new LinkedHashMap<ISuFragment, List<IShareableUnit>>();
	public final Map<ISuFragment, List<IInstallableUnit>> fragmentIUs = new HashMap<ISuFragment, List<IInstallableUnit>>();
	public final MapSet<IIdentity, ISuFragment> suFragments = MapSet.newHash();

	public ContextState(IIdentity identity, String fullId, boolean root) {
		this.identity = identity;
		this.fullId = fullId;
		this.root = root;
	}

	public Collection<IShareableEntity> getShareableEntities() {
		return entities;
	}

	public String getFullId() {
		return fullId;
	}

	public Map<IIdentity, VersionRange> getTolerances(IShareableEntity se) {
		Map<IIdentity, VersionRange> map = tolerances.get(se);
		return map == null ? new HashMap<IIdentity, VersionRange>() : map;
	}

	public List<IInstallableUnit> getIUs(IShareableEntity se) {
		List<IInstallableUnit> list = ius.get(se);
		return list == null ? new ArrayList<IInstallableUnit>() : list;
	}

	public Map<ISuFragment, List<IShareableUnit>> getFragmentMap() {
		return fragmentMap;
	}

	/**
	 * @return the units of the fragment that the shareable unit holds
	 */
	public List<IInstallableUnit> getSelectedIUs(IShareableUnit su, ISuFragment fragment) {
		List<IInstallableUnit> selected = new ArrayList<IInstallableUnit>();
		List<IInstallableUnit> list = fragmentIUs.get(fragment);
		for (IInstallableUnit iu : list == null ? selected : list) {
			if (iu.getParent() == su) {
				selected.add(iu);
			}
		}
		return selected;
	}

	public MapSet<IIdentity, ISuFragment> getSuFragments() {
		return suFragments;
	}

	public boolean isRoot() {
		return root;
	}

	public IIdentity getIdentity() {
		return identity;
	}

	@Override
	public String toString() {
		return fullId;
	}
}
