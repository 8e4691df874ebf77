package com.draledor.adf.grid.indexer.lucene.internal.directory;

import com.draledor.adf.grid.indexer.lucene.internal.directory.impl.MMapDirectoryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.directory.impl.RegionDirectoryProvider;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import org.apache.commons.lang.StringUtils;

/**
 * A factory of {@code Directory}s for Lucene indexes.
 * 
 *
 */
public class AdfDirectoryFactory {
	// must be initialized before _INST, the constructor reads it
	private static final AdfDirectoryType DEFAULT_TYPE = AdfDirectoryType.REGION;
	/**
	 * Created eagerly when the class loads, so the directory type is read from configuration once
	 * and never changes for the life of the JVM.
	 */
	private static AdfDirectoryFactory _INST = new AdfDirectoryFactory();
	public static final String DIR_REGION = "REGION";
	public static final String DIR_MMAP = "MMAP";

	private final AdfDirectoryType currentType;

	private AdfDirectoryFactory() {
		currentType = judgeType();
	}

	public static AdfDirectoryFactory getInstance() {
		return _INST;
	}

	/**
	 * Return a new {@code IDirectoryProvider} for the given region path.
	 *
	 * @param regionPath
	 * @return
	 */
	public synchronized IDirectoryProvider getProvider(final String regionPath) {
		
		IDirectoryProvider provider = null;
		// Any type other than MMAP, including REGION, gets a region-backed provider. Each call
		// returns a new provider.
		switch (currentType) {
		case MMAP:
			provider = new MMapDirectoryProvider(regionPath);
			break;
		default:
			provider = new RegionDirectoryProvider(regionPath);
		}

		return provider;
	}

	/**
	 * Judge Lucene Directory type from configuration.
	 *
	 * @return
	 */
	private static AdfDirectoryType judgeType() {
		String dirType = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.LUCENE_DIRECTORY);
		// A missing or unrecognised configured value falls back to REGION; matching is
		// case-insensitive, so "mmap" selects MMAP.
		if (StringUtils.isEmpty(dirType))
			return DEFAULT_TYPE;
		for (AdfDirectoryType type : AdfDirectoryType.values()) {
			if (dirType.equalsIgnoreCase(type.toString()))
				return type;
		}
		return DEFAULT_TYPE;
	}

	public AdfDirectoryType getCurrentType() {
		return currentType;
	}
	
	public boolean isMMAP() {
		return this.currentType.equals(AdfDirectoryType.MMAP);
	}

}
