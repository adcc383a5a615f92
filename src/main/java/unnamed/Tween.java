/*
 * Interpolates a fixed-length vector of ints from start values to end values over a duration. It
 * uses one of several curves on a fixed-point scale of 1 << 14. startTween sets the end, duration
 * and type and resets time. advance or setElapsed move time forward, capped at the duration.
 * interpolate writes the current values into a caller's array. Deltas are recomputed whenever the
 * start or end changes, so LINEAR, SMOOTH and ACCELERATE stay consistent.
 */
package unnamed;

public final class Tween
{
	public static final int LINEAR 		= 0;
	public static final int SMOOTH 		= 1;
	public static final int SPLINE		= 2;
	public static final int CONSTANT 	= 3;
	public static final int ACCELERATE 	= 4;	

	/**
	 * advance and setElapsed cap this at duration, which is what isFinished tests.
	 */
	private int elapsed;
	public int duration;
	private int length;
	private int[] startValues;
	private int[] endValues;
	private int[] deltas;
	private int[] controlValues;
	private int type;
	
	/**
	 * 11 samples of an ease curve from 0 to 16384. SMOOTH interpolates linearly between
	 * neighbouring samples.
	 */
	private static final int[] S_CURVE = 
	{
		0,
		224,
		588,
		1280,
		2982,
		8192,
		13402,
		15104,
		15796,
		16160,
		16384
	};
	
	/**
	 * Start, end, control and delta arrays hold length values, and arrays passed in must hold at
	 * least that many.
	 */
	public Tween( int length )
	{
		this.length = length;
		startValues = new int[ this.length ];
		endValues = new int[ this.length ];
		deltas = new int[ this.length ];
		controlValues = new int[ this.length ];
		duration = 0;
	}

	/**
	 * Start values are copied before startTween, so the deltas computed there see both ends.
	 */
	public Tween( int duration, int type, int length, int[] start, int[] end )
	{
		this( length );		
		setStart( start );
		startTween( duration, type, end );
	}
	
	public final void interpolate( int[] out )
	{		
		// A duration of 0 snaps to the end values. This also keeps the curve cases below from
		// dividing by zero.
		if ( duration == 0 ||  type == CONSTANT )
		{
			for ( int i = 0; i < length ; i++ )
				out[ i ] = endValues[ i ];

			return;
		}

		switch ( type )
		{
			case LINEAR:
			{
				// Progress on the 1 << 14 scale. For example, elapsed 250 of 1000 gives 4096, so a
				// delta of 100 adds 25.
				final int d = ( elapsed << 14 ) / duration;

				for ( int i = 0; i < length ; i++ )
					out[ i ] = startValues[ i ] + (( d * deltas[ i ] ) >> 14 );
				
				return;
			}

			case SMOOTH:
			{
				final int last = S_CURVE.length - 1;
				int d;

				// Trace with duration 1000 and elapsed 250: idx 2, v0 588, v1 1280, t0 200, next
				// sample time 300, so d = 588 + 692 * 50 / 100 = 934.
				if ( elapsed < duration )
				{
					// interpolate between the two nearest curve points
					final int idx = last * elapsed / duration;
					final int v0 = S_CURVE[ idx ];
					final int nextIdx = idx + 1;
					final int v1 = S_CURVE[ nextIdx ];
					final long t0 = duration * idx / last;

					d = ( int ) ( v0 + ( v1 - v0 ) * ( elapsed - t0 ) / ( duration * nextIdx / last - t0 ) );
				}
				else
					d = S_CURVE[ last ];

				for ( int i = 0; i < length ; i++ )
					out[ i ] = startValues[ i ] + (( d * deltas[ i ] ) >> 14 );

				return;
			}

			case SPLINE:
			{
				// Quadratic Bezier weights through the control values, which sum to about 16384.
				// At t 8192 they are 4096, 8192 and 4096. This case reads endValues directly
				// instead of the deltas.
				final int t = ( elapsed << 14 ) / duration;

				final int w0 = ( ( ( 1 << 14 ) - t ) * ( ( 1 << 14 ) - t ) ) >> 14;
				final int w1 = ( 2 * t * ( ( 1 << 14 ) - t ) ) >> 14;
				final int w2 = ( t * t ) >> 14;

				for ( int i = 0; i < length; i++ )
				{
					final int a = w0 * startValues[ i ] + w1 * controlValues[ i ] + w2 * endValues[ i ];

					out[ i ] = a >> 14;
				}
	
				return;
			}
			
			case ACCELERATE:
			{
				// Both squares are divided by 1000 to keep them within int range. Durations below
				// 32 make durationScaled 0, and the division then throws ArithmeticException.
				final int durationScaled = duration * duration / 1000;
				final int elapsedScaled = elapsed * elapsed / 1000;
				final int d = ( elapsedScaled << 14 ) / durationScaled;

				for ( int i = 0; i < length ; i++ )
					out[ i ] = startValues[ i ] + (( d * deltas[ i ] ) >> 14 );
				
				return;
			}

			// Unknown types leave out untouched.
			default:

				return;
		}
	}
	
	public final boolean isFinished()
	{
		if ( elapsed >= duration )
			return true;
		
		return false;
	}
	
	public final void advance( int t )
	{
		elapsed += t;
		
		if ( elapsed > duration )
			elapsed = duration; 
	}
	
	public final void setElapsed( int t )
	{
		elapsed = t;

		if ( elapsed > duration )
			elapsed = duration;
	}
	
	/**
	 * The long is narrowed to int.
	 */
	public final void setDuration( long duration )
	{
		this.duration = (int)duration;
	}

	public final void setStart( int[] start )
	{
		for ( int i = 0; i < length; i++ )
			startValues[ i ] = start[ i ];

		computeDeltas();
	}

	public final void getStart( int[] outStart )
	{
		for ( int i = 0; i < length ; i++ )
			outStart[ i ] = startValues[ i ];  
	}

	public final void setEnd( int[] end )
	{
		for ( int i = 0; i < length; i++ )
			endValues[ i ] = end[ i ];

		computeDeltas();
	}

	/**
	 * The control point that a SPLINE tween bends towards.
	 */
	public final void setControl( int[] control )
	{
		for ( int i = 0; i < length; i++ )
			controlValues[ i ] = control[ i ];
	}

	public final void getEnd( int[] outEnd )
	{
		for ( int i = 0; i < length ; i++ )
			outEnd[ i ] = endValues[ i ];  
	}

	private final void computeDeltas()
	{
		for ( int i = 0; i < length ; i++ )
			deltas[ i ] = endValues[ i ] - startValues[ i ];  
	}
	
	/**
	 * CONSTANT sets the duration to 0 and leaves type unchanged, so interpolate returns the end
	 * values directly.
	 */
	public final void startTween( int duration, int type, int[] end )
	{
		if ( type == CONSTANT )
		{
			elapsed = 0;
			this.duration = 0;
			
			setEnd( end );

			return;
		}

		elapsed = 0;
		this.duration = duration;
		this.type = type;
				
		setEnd( end );
		computeDeltas();
	}
}
