/*
 * Keeps the object given at construction and hands that same pipeline back from a, never reading
 * the d_2 argument.
 */
package app.concurrent;

import d3.d_2;
import d3.l_2;
import d3.l_2$a;

// Returns the same instance for every request.
public final class ConstantPipelineProvider implements l_2.b_2 {
  public final l_2 pipeline;

  public ConstantPipelineProvider(l_2$a defaultPipeline) {
    pipeline = defaultPipeline;
  }

  @Override
  public final l_2 a(d_2 request) {
    return this.pipeline;
  }
}
