/*
 * Localized message strings for the p2 engine operations and the p2 generator, exposed as public
 * static fields that callers format with Messages.bind. The static initializer hands the bundle
 * name and this class to Statuses.ST.initializeMessages when the class loads.
 */
package com.ibm.cic.agent.internal.core.p2;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "com.ibm.cic.agent.internal.core.p2.messages"; //$NON-NLS-1$

    public static String P2EngineOperation_missingBundleOrFeatureData;

    public static String P2EngineOperation_p2UnitNotFound;
    public static String P2EngineOperation_p2ProfileNotFound;

    public static String P2EngineOperation_fileNotFound;
    public static String P2EngineOperation_dirNotFound;
    public static String P2EngineOperation_errorReadingFile;
    public static String P2EngineOperation_propertyNotFound;

    public static String P2EngineOperation_patchesRequired;
    public static String P2EngineOperation_patchesRequired$uid;
    public static String P2EngineOperation_patchesRequired$explanation;
    public static String P2EngineOperation_patchesRequired$useraction;    

	public static String P2EngineOperation_missingPatch;

	public static String P2Generator_In_Installation_Context;
	
    public static String P2Generator_Cleaning_Up_Left_Over_Profile;
    public static String P2Generator_Failed_To_Remove_Repository;
    
	static {
		// Runs once when the class is first loaded, so the message fields are set up before any
		// caller reads one of them.
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class has only static members, so nothing ever needs an instance.
	 */
	private Messages() {
	    // do not instantiate
	}

}
