package com.mirabex.tunekast3.parsers;

/**
 * The server's answer to an audio message or log upload: {"success": true, "refNumber": "..."}.
 */
public class UploadAudioResultParser extends ModelParser<UploadAudioResultParser.UploadAudioResult>
{
	public UploadAudioResultParser()
	{
		super(UploadAudioResult.class);
	}

	public static class UploadAudioResult
	{
		private boolean success;
		private String refNumber;

		public boolean isSuccess()
		{
			return success;
		}

		public void setSuccess(boolean success)
		{
			this.success = success;
		}

		public String getRefNumber()
		{
			return refNumber;
		}

		public void setRefNumber(String refNumber)
		{
			this.refNumber = refNumber;
		}
	}
}
