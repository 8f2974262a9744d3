// Stand-in for the Instreamatic Adman SDK class com.instreamatic.adman.AdmanRequest (the SDK is not available here).
package com.instreamatic.adman;

/**
 * Builder copies type, site id and region, unchecked, into an immutable request, which the stub
 * Adman stores but never reads.
 */
public class AdmanRequest
{
	private final Type type;
	private final int siteId;
	private final Region region;

	private AdmanRequest(Type type, int siteId, Region region)
	{
		this.type = type;
		this.siteId = siteId;
		this.region = region;
	}

	public static class Builder
	{
		private Type type;
		private int siteId;
		private Region region;

		public Builder setType(Type type)
		{
			this.type = type;
			return this;
		}

		public Builder setSiteId(int siteId)
		{
			this.siteId = siteId;
			return this;
		}

		public Builder setRegion(Region region)
		{
			this.region = region;
			return this;
		}

		public AdmanRequest build()
		{
			return new AdmanRequest(type, siteId, region);
		}
	}
}
