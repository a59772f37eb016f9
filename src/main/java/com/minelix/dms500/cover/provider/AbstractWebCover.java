package com.minelix.dms500.cover.provider;

import com.minelix.dms500.cover.ICoverRetriever;

/**
 * Base of the retrievers whose addresses point to the web; CoverManager downloads them and keeps
 * the result in the local cache.
 */
public abstract class AbstractWebCover implements ICoverRetriever {

	@Override
	public boolean isCoverLocal() {
		return false;
	}
}
