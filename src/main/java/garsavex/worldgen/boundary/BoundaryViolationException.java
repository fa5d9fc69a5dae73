package garsavex.worldgen.boundary;

/** Names the exact policy needed when a command or serialized border would exceed Earth. */
public final class BoundaryViolationException extends IllegalArgumentException {
  /**
   * Being an IllegalArgumentException, this rejection is also caught by any handler for plain
   * argument errors.
   */
  public BoundaryViolationException(String reason) {
    super("Bounded Earth policy 2 rejected this world border: " + reason
        + ". Keep a nonempty intersection with the supported Earth rectangle; the geographic limit cannot be moved or enlarged by /worldborder.");
  }
}
