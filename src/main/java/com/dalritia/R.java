package com.dalritia;

public final class R
{
	private R()
	{
	}
	
	public   static final class string
	{
		public static final int txt_loading=2131559048;
		
		private   string()
		{
		}
		
	}
	
	public   static final class bool
	{
		public static final int isTablet=2130968581;
		
		private   bool()
		{
		}
		
	}

}
