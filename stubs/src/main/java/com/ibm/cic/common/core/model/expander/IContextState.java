// Stand-in for the installer's model module: what the selection expander resolved for one installation context.
package com.ibm.cic.common.core.model.expander;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.utils.MapSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Getters for one context's shareable entities, tolerances, units and fragments, which
 * ContextState serves from its public fields.
 */
public interface IContextState {
	Collection<IShareableEntity> getShareableEntities();

	String getFullId();

	Map<IIdentity, VersionRange> getTolerances(IShareableEntity se);

	List<IInstallableUnit> getIUs(IShareableEntity se);

	Map<ISuFragment, List<IShareableUnit>> getFragmentMap();

	List<IInstallableUnit> getSelectedIUs(IShareableUnit su, ISuFragment fragment);

	MapSet<IIdentity, ISuFragment> getSuFragments();

	boolean isRoot();

	IIdentity getIdentity();
}
