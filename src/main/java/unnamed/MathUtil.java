/*
 * Shared static helpers: fixed-point trigonometry on a scale of 1 << 14, an integer square root,
 * colour mixing and greyscale, random numbers, reading a text line from a resource, and name-keyed
 * caches for sound handles, sprites and animations. computeRotation fills a static matrix that
 * transformPoints then reads, so every transformPoints call uses the angles from the most recent
 * computeRotation. The caches are static Hashtables that live for the whole program. Each cache
 * entry is loaded or stored once and then returned by later lookups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

public final class MathUtil {

	/**
	 * Maps a file name to the Integer handle that SoundManager.loadAmr returned for it.
	 */
	private static Hashtable cachedSoundIds = new Hashtable();

    private static Hashtable cachedSprites = new Hashtable();

    private static Hashtable cachedAnimations = new Hashtable();

    /**
     * Marker object that getCachedSprite reports as null.
     */
    private static PixelBuffer sentinel = new PixelBuffer(1, 1);

    public static Random random = new Random();

    /**
     * Row-major 3x3 matrix in 1 << 14 fixed point. computeRotation writes it and transformPoints
     * reads it.
     */
    private static int[] rotationMatrix = new int[ 9 ];
	
    /**
     * 181 entries, from 16384 at index 0 down to 0 at index 180. sin and cos fold any reduced
     * index in 0..720 back onto this range by symmetry and sign.
     */
    private static final int[] SIN_TABLE =
	{
		16384, 16383, 16381, 16378, 16374, 16368, 16361, 16353, 16344, 16333,
		16321, 16308, 16294, 16278, 16261, 16243, 16224, 16204, 16182, 16159,	
		16135, 16109, 16082, 16055, 16025, 15995, 15964, 15931, 15897, 15862,
		15825, 15788, 15749, 15709, 15668, 15625, 15582, 15537, 15491, 15444,
		15395, 15346, 15295, 15243, 15190, 15136, 15081, 15025, 14967, 14908,
		14848, 14787, 14725, 14662, 14598, 14532, 14466, 14398, 14329, 14259,
		14188, 14116, 14043, 13969, 13894, 13818, 13740, 13662, 13582, 13502,
		13420, 13338, 13254, 13170, 13084, 12998, 12910, 12822, 12732, 12642,
		12550, 12458, 12365, 12270, 12175, 12079, 11982, 11884, 11785, 11685,
		11585, 11483, 11381, 11278, 11173, 11068, 10963, 10856, 10748, 10640,
		10531, 10421, 10310, 10199, 10086,  9973,  9860,  9745,  9630,  9514,
		 9397,  9279,  9161,  9042,  8923,  8803,  8682,  8560,  8438,  8315,
		 8191,  8067,  7943,  7817,  7691,  7565,  7438,  7310,  7182,  7053,
		 6924,  6794,  6663,  6533,  6401,  6269,  6137,  6004,  5871,  5737,
		 5603,  5469,  5334,  5198,  5062,  4926,  4790,  4653,  4516,  4378,
		 4240,  4102,  3963,  3824,  3685,  3546,  3406,  3266,  3126,  2985,
		 2845,  2704,  2563,  2421,  2280,  2138,  1996,  1854,  1712,  1570,
		 1427,  1285,  1142,  1000,   857,   714,   571,   428,   285,   142,
		0
	};
	
	/**
	 * Stored as signed bytes, so every lookup masks with 0xFF to read 0..255.
	 */
	private static final byte[] SQRT_TABLE =
	{
		 0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57,
		59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83,
		84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102,
		103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118,
		119, 120, 121, 122, 123, 124, 125, 126,-128,-128,-127,-126,-125,-124,
		-123,-122,-121,-120,-119,-118,-117,-116,-115,-114,-113,-112,-112,-111,
		-110,-109,-108,-107,-106,-106,-105,-104,-103,-102,-101,-101,-100, -99,
		 -98, -97, -96, -96, -95, -94, -93, -93, -92, -91, -90, -89,
		 -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80,
		 -80, -79, -78, -78, -77, -76, -75, -75, -74, -73, -73, -72,
		 -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64,
		 -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56,
		 -55, -55, -54, -53, -53, -52, -52, -51, -50, -50, -49, -48,
		 -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41,
		 -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34,
		 -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27,
		 -27, -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21,
		 -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, -15, -14,
		 -14, -13, -13, -12, -12, -11, -11, -10, -10,  -9,  -9,  -8,
		  -8,  -7,  -7,  -6,  -6,  -5,  -5,  -4,  -4,  -3,  -3,  -2,
		  -2,  -1
	};
	
    /**
     * The remainder takes the sign of nextInt, and abs makes it non-negative. For example, -7 % 5
     * is -2, which becomes 2. A maxSize of 0 throws ArithmeticException.
     */
    public static final int nextRandom( int maxSize )
    {
        return Math.abs( random.nextInt() % maxSize );
    }
	
	/**
	 * The shift pair divides the angle by 8192, giving an index that the loops bring into 0..720.
	 * A result of exactly 720 is kept and reads index 0. Trace: index 360 takes -SIN_TABLE[0],
	 * which is -16384.
	 */
	public static final int sin( int angle )
	{
		int a = ( angle << 1 ) >> 14;

		while ( a < 0 )
			a += 720;
		
		while ( a > 720 )
			a -= 720;
		
		if ( a > 540 )
			return SIN_TABLE[ 720 - a ];

		if ( a > 360 )
			return -SIN_TABLE[ a - 360 ];

		if ( a > 180 )
			return -SIN_TABLE[ 360 - a ];
			
		return SIN_TABLE[ a ];
	}

	/**
	 * Same fold as sin, but the index is first moved back by 180. For example, angle 0 becomes
	 * -180, then 540, which returns -SIN_TABLE[180].
	 */
	public static final int cos( int angle )
	{
		int a = ( angle << 1 ) >> 14;

		a -= 180;
		
		while ( a < 0 )
			a += 720;

		while ( a > 720 )
			a -= 720;
					
		if ( a > 540 )
			return SIN_TABLE[ 720 - a ];
				
		if ( a > 360 )
			return -SIN_TABLE[ a - 360 ];

		if ( a > 180 )
			return -SIN_TABLE[ 360 - a ];
		
		return SIN_TABLE[ a ];
	}
	
	/**
	 * Picks a shift by magnitude so the table index stays within 255, then scales the looked-up
	 * estimate back up. For example, 5000 falls in the 4096..16383 branch and reads index 5000 >>
	 * 6 = 78. Negative input returns 0.
	 */
	public static final int sqrtApprox( int val )
	{
		if ( val >= 65536 )
		{
			int x, next;
		
			// At or above 1 << 24 the scaled estimate is coarser, so two Newton steps follow
			// instead of one.
			if ( val >= 0x1000000 )
			{
				if ( val >= 0x10000000 )
				{
					if ( val >= 0x40000000 )
						x = ( SQRT_TABLE[ val >> 24 ] & 0xFF ) << 8;
					else
						x = ( SQRT_TABLE[ val >> 22 ] & 0xFF ) << 7;
				}
				else if ( val >= 0x4000000 )
					x = ( SQRT_TABLE[ val >> 20 ] & 0xFF ) << 6;
				else
					x = ( SQRT_TABLE[ val >> 18 ] & 0xFF ) << 5;

				// two Newton steps refine the table estimate
				next = ( x + 1 + val / x ) >> 1;
				x = ( next + 1 + val / next ) >> 1;

				// Lowers the result by one when the refined value overshoots, so x squared does
				// not exceed val.
				if ( x * x > val )
					return x - 1;

				return x;
			}

			if ( val >= 0x100000 )
			{
				if ( val >= 0x400000 )
					x = ( SQRT_TABLE[ val >> 16 ] & 0xFF ) << 4;
				else
					x = ( SQRT_TABLE[ val >> 14 ] & 0xFF ) << 3;
			}
			else if ( val >= 0x40000 )
				x = ( SQRT_TABLE[ val >> 12 ] & 0xFF ) << 2;
			else
				x = ( SQRT_TABLE[ val >> 10 ] & 0xFF ) << 1;
			
			// one Newton step refines the table estimate
			next = ( x + 1 + val / x ) >> 1;

			if ( next * next > val )
				return next - 1;
			
			return next;
		}
		
		// Values 256..65535 use the table directly with a halving shift, and skip the Newton step.
		if ( val >= 256 )
		{
			int x;
			
			if ( val >= 4096 )
			{
				if ( val >= 16384 )
					x = ( SQRT_TABLE[ val >> 8 ] & 0xFF ) + 1;
				else
					x = ( ( SQRT_TABLE[ val >> 6 ] & 0xFF ) >> 1 ) + 1;
			}
			else if ( val >= 1024 )
				x = ( ( SQRT_TABLE[ val >> 4 ] & 0xFF ) >> 2 ) + 1;
			else
				x = ( ( SQRT_TABLE[ val >> 2 ] & 0xFF ) >> 3 ) + 1;
			
			if ( x * x > val )
				return x - 1;
			
			return x;
		}
		
		// Below 256 the table index is the value itself.
		if ( val >= 0 )
			return (( SQRT_TABLE[ val ] & 0xFF ) >> 4 );

		return 0;
	}
	
	/**
	 * The weights 77 + 151 + 28 add up to 256, so the >> 8 keeps the grey in 0..255. White
	 * 0xFFFFFF stays 0xFFFFFF. Alpha is dropped.
	 */
	public static final int toGray( int rgb )
	{
		int gray = ( ( rgb & 0xFF0000 ) >> 16 ) * 77 + ( ( rgb & 0xFF00 ) >> 8 ) * 151 + ( rgb & 0xFF ) * 28;
		gray >>= 8;
		
		return gray << 16 | gray << 8 | gray;
	}
	
    /**
     * Each product of two 1 << 14 values is shifted right by 14 to stay on the same scale. Angles
     * use the units of sin and cos.
     */
    public static final void computeRotation( int x, int y, int z )
	{
		int sx = sin( x );
		int sy = sin( y );
		int sz = sin( z );
		int cx = cos( x );
		int cy = cos( y );
		int cz = cos( z );
		
		int sycx = ( cy * sx ) >> 14;
		int cycx = ( cy * cx ) >> 14;
		int sycz = ( sy * cz ) >> 14;
			
		// first row of the fixed-point (1 << 14) matrix
		rotationMatrix[ 0 ] = ( sy * sz ) >> 14;
		rotationMatrix[ 1 ] = cycx + ( ( sycz * sx ) >> 14 );
		rotationMatrix[ 2 ] = -sycx + ( ( sycz * cx ) >> 14 );
				
		// second row
		rotationMatrix[ 3 ] = -cz;
		rotationMatrix[ 4 ] = ( sx * sz ) >> 14;
		rotationMatrix[ 5 ] = ( sz * cx ) >> 14;
	
		// third row
		rotationMatrix[ 6 ] = ( cy * sz ) >> 14;
		rotationMatrix[ 7 ] = ( -sy * cx + ( sycx * cz ) ) >> 14;
		rotationMatrix[ 8 ] = ( sy * sx + ( cycx * cz ) ) >> 14;
	}

    /**
     * Rotates only the first min(input, output) points. Input and output may be the same arrays,
     * because each point's coordinates are copied into locals before its output is written.
     */
    public static final void transformPoints( int[][] input, int[][] output )
    {
		int l = Math.min( input.length, output.length );
		
		for ( int i = 0; i < l; i++ )
		{
            int[] p = input[ i ];
			int x = p[ 0 ];
			int y = p[ 1 ];
			int z = p[ 2 ];
			
            p = output[ i ];
			
			p[ 0 ] = ( rotationMatrix[ 0 ] * x + rotationMatrix[ 1 ] * y + rotationMatrix[ 2 ] * z ) >> 14;
			p[ 1 ] = ( rotationMatrix[ 3 ] * x + rotationMatrix[ 4 ] * y + rotationMatrix[ 5 ] * z ) >> 14;
			p[ 2 ] = ( rotationMatrix[ 6 ] * x + rotationMatrix[ 7 ] * y + rotationMatrix[ 8 ] * z ) >> 14;
		}
    }

	public static final int clamp( int cur, int min, int max )
	{
		if ( cur < min )
			return min;

		if ( cur > max )
			return max;
		
		return cur;
	}
	
	/**
	 * Skips line newline-terminated lines, then returns the next one. Any IOException, including
	 * running out of bytes, gives null. Each byte becomes one char, so only single-byte characters
	 * come through intact.
	 */
	public static final String readResourceLine( String resource, int line )
	{
		DataInputStream s = new DataInputStream( resource.getClass().getResourceAsStream( resource ));
		
		try
		{		
			for ( int i = 0; i < line; i++ )
				while ( s.readByte() != '\n' );

			StringBuffer sb = new StringBuffer();
			byte b;

			do
			{
				b = s.readByte();
				sb.append(( char ) b );
			}
			while ( b != '\n' );
			
			// The code expects lines ending in \r\n and removes both.
			sb.deleteCharAt( sb.length() - 1 );  // deleting '\n'
			sb.deleteCharAt( sb.length() - 1 );  // deleting '\r'
			
			return sb.toString();
		}
		catch ( IOException e )
		{
		}
		finally
		{
			try
			{
				s.close();
			}
			catch ( IOException e )
			{
			}
		}
		
		return null;
	}

	/**
	 * Mixes each channel, alpha included, linearly by amount / factor. For example, blue 0 towards
	 * 255 with amount 1 and factor 4 gives 63. factor 0 returns the first colour and amount equal
	 * to factor returns the second.
	 */
	public static final int blendColor( int firstRGB, int secondRGB, int amount, int factor )
	{
		if ( factor == 0 )
			return firstRGB;

		if ( amount == factor )
			return secondRGB;

		int a1 = ( firstRGB >>> 24 ) & 0xFF;
		int r1 = ( firstRGB >> 16 ) & 0xFF;
		int g1 = ( firstRGB >> 8 ) & 0xFF;
		int b1 = firstRGB & 0xFF;

		return 	( a1 + ( ( ( secondRGB >>> 24 ) & 0xFF ) - a1 ) * amount / factor ) << 24 |
				( r1 + ( ( ( secondRGB >> 16 ) & 0xFF ) - r1 ) * amount / factor ) << 16 |
				( g1 + ( ( ( secondRGB >> 8 ) & 0xFF ) - g1 ) * amount / factor ) << 8 |
				( b1 + ( ( secondRGB & 0xFF ) - b1 ) * amount / factor );
	}

    public static final PixelBuffer getCachedSprite( String p )
    {
        PixelBuffer buf;

        // Entries stored as sentinel read as null, as do missing ids.
        if (( buf = ( PixelBuffer )cachedSprites.get( p )) != sentinel )
        {
            return buf;
        }
        
        return null;
    }

    public static final void putCachedSprite( String id, PixelBuffer pf )
    {
        cachedSprites.put( id, pf );
    }

    /**
     * After eviction it requests a garbage collection so the dropped buffer's memory can be
     * reclaimed.
     */
    public static final void removeCachedSprite( String id )
    {
        cachedSprites.remove( id );

        System.gc();
    }

    /**
     * Null names give -1. The first lookup loads "/" + fileName, and whatever handle loadAmr
     * returns is cached, so each name is loaded at most once.
     */
    public static final int getResourceId( String fileName )
	{
		if ( fileName == null )
			return -1;
        
		if ( !cachedSoundIds.containsKey( fileName ))
		{
			int handler = SoundManager.loadAmr( "/" + fileName );
			
			cachedSoundIds.put( fileName, new Integer( handler ));
		}		
		
		return (( Integer ) cachedSoundIds.get( fileName )).intValue();
	}


	/**
	 * Builds the FrameAnimation on first request, and every later caller gets that same shared
	 * instance. A null name makes Hashtable throw NullPointerException.
	 */
	public static final FrameAnimation getCachedAnimation( String fileName )
	{
		if ( !cachedAnimations.containsKey( fileName ))
		{
			FrameAnimation ani = new FrameAnimation( fileName, false );
			cachedAnimations.put( fileName, ani );
		}

		return ( FrameAnimation ) cachedAnimations.get( fileName );
    }
}
