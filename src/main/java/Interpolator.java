/**
 * Moves a fixed-point value (10 fractional bits) toward a target: start sets the target and mode,
 * and each later advance call takes one step. In linear mode (bit 1) a constant step is added each
 * call. In spline mode (bit 2) a normalized time grows by the duration each call up to 1024, and a
 * cubic is evaluated through the values recorded at the last two start calls and the target. Bit 4
 * sets the value at once and stops running. advance returns whether motion continues, and the
 * getters drop the fractional bits.
 */
public final class Interpolator
{
  // values are fixed point with 10 fractional bits
  public int value;
  // mode bits: 1 = linear, 2 = cubic spline, 4 = jump immediately
  private int mode;
  private boolean running;
  private int prevValue;
  private int target;
  private int step;
  private int prevPrev;
  private int lastTarget;
  private int base;
  private int coefB;
  private int coefC;
  private int coefD;
  private int elapsed;
  private int duration;
  public final int getTarget()
  {
    return target >> 10;
  }
  public final int getValue()
  {
    return value >> 10;
  }
  public final boolean advance()
  {
    if ((mode & 4) != 0)
    {
      return false;
    }
    if ((mode & 1) != 0)
    {
      if (running)
      {
        // When the gap is smaller than one step, the value lands exactly on the target so the
        // equality check below can stop the run, e.g. value 1000, target 1500, step 300 gives
        // 1300, then the gap 200 < 300 gives 1500.
        if (Math.abs(value - target) < Math.abs(step))
        {
          value = target;
        }
        else
        {
          value = value + step;
        }
        if (value == target)
        {
          running = false;
        }
      }
      return running;
    }
    if ((mode & 2) != 0)
    {
      if (running)
      {
        // elapsed is time in 1/1024 units, so duration 64 reaches 1024 after 16 calls.
        elapsed = elapsed + duration;
        if (elapsed > 1024)
        {
          elapsed = 1024;
        }
        if (elapsed == 1024)
        {
          value = target;
          running = false;
        }
        else
        {
          // t2 and t3 are elapsed squared and cubed, kept in the same 1024 scale, e.g. elapsed 512
          // gives t2 256 and t3 128.
          int t2 = (elapsed * elapsed) >> 10;
          int t3 = (elapsed * t2) >> 10;
          value = base + elapsed * coefB + t2 * coefC + t3 * coefD;
        }
      }
      return running;
    }
    return running;
  }
  public final void start(int target, int mode, int duration)
  {
    running = (mode & 4) == 0;
    if (!running)
    {
      value = target << 10;
    }
    // Shifts the history before prevValue is overwritten, so prevPrev holds the value from the
    // start call before this one.
    prevPrev = prevValue;
    prevValue = value;
    this.target = target << 10;
    // lastTarget equals the new target here, so the spline formulas below use the target twice.
    lastTarget = this.target;
    this.mode = mode;
    if (duration == 0)
    {
      // A duration of 0 becomes 64, giving 16 steps in either mode; a linear duration over 1024
      // makes steps 0 and the division below throws.
      duration = 64;
    }
    if ((mode & 1) != 0)
    {
      // The step is an integer share of the whole move, e.g. duration 64 gives 16 steps and a move
      // of 3200 gives step 200.
      int steps = 1024 / duration;
      step = (this.target - prevValue) / steps;
    }
    else if ((mode & 2) != 0)
    {
      // These are the Catmull-Rom cubic terms for points prevPrev, prevValue, target and
      // lastTarget, each halved; the shifts below remove the 10 fractional bits so multiplying by
      // elapsed restores them.
      base = prevValue;
      coefB = (-prevPrev + this.target) / 2;
      coefC = ((prevPrev << 1) - 5 * prevValue + (this.target << 2) - lastTarget) / 2;
      coefD = (-prevPrev + 3 * prevValue - 3 * this.target + lastTarget) / 2;
      coefB = coefB >> 10;
      coefC = coefC >> 10;
      coefD = coefD >> 10;
      elapsed = 0;
      this.duration = duration;
    }
  }
}
