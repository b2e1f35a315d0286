package org.eclipse.rdf4j.query.explanation;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Immutable decision details attached to an explanation or execution metadata.
 *
 * <p>
 * A decision records both the path selected in the current execution and the relevant candidates that were considered,
 * including candidates that could not be tried.
 *
 * @param decisionPoint The place in query planning or evaluation where dispatch occurred.
 * @param capturedAtMillis The time at which the decision was captured.
 * @param mode The decision mode.
 * @param wouldSelect The strategy that would be selected immediately, or {@code null} if none.
 * @param fallback The fallback behaviour shown to users, or {@code null} when not applicable.
 * @param reason A concise explanation of the decision.
 * @param candidates Candidate implementations and their individual eligibility decisions.
 */
@Experimental
public record StrategyDecision(String decisionPoint, long capturedAtMillis, String mode, String wouldSelect,
		String fallback, String reason, List<Candidate> candidates) {

	/** Metadata key for strategy decisions. */
	public static final Object METADATA_KEY = new Object();

	/**
	 * Creates an immutable decision assigned a detached copy of its candidates.
	 */
	public StrategyDecision {
		// List.copyOf rejects a null list and null elements, so every decision holds a non-null,
		// unmodifiable candidate list.
		candidates = List.copyOf(candidates);
	}

	/**
	 * One candidate considered at a decision point.
	 *
	 * @param strategy The implementation class name or strategy identifier.
	 * @param priority The priority, or {@code null}.
	 * @param canAttempt Whether the candidate can be attempted, or {@code null} when runtime dependent.
	 * @param decision A concise decision description.
	 * @param declineReason The implementation's decline reason, or {@code null}.
	 * @param condition A runtime condition recorded during plan preview, or {@code null}.
	 */
	@Experimental
	public record Candidate(String strategy, Integer priority, Boolean canAttempt, String decision, String declineReason,
			String condition) {
	}

	/**
	 * Returns a concise user-facing summary including fallback information when present.
	 */
	public String summary() {
		// With no selection, the label comes from mode, which must then be non-null. For example,
		// mode "runtime dependent" gives "Would select now: Runtime dependent (runtime
		// dependent)".
		return "Would select now: "
				+ (wouldSelect != null ? wouldSelect
						: mode.equals("runtime dependent") ? "Runtime dependent"
								: mode.equals("no dispatch") ? "No strategy required" : "No eligible strategy")
				+ " (" + mode + ")" + (fallback == null ? "" : "; fallback: " + fallback);
	}

	/**
	 * Returns a compact pipe-separated table suitable for textual explanation output.
	 */
	public String toText() {
		// The header holds the decision point, the summary, the reason and then the column names,
		// one per line.
		StringBuilder text = new StringBuilder(
				"Strategies — " + decisionPoint + '\n' + summary() + '\n' + reason + '\n')
				.append("Priority | Strategy | Can attempt? | Decision | Reason\n");
		for (Candidate candidate : candidates) {
			// A null priority prints as a dash and a null attempt flag as runtime dependent. The
			// last column prefers the decline reason over the condition and is blank when both are
			// null.
			text.append(candidate.priority == null ? "—" : candidate.priority).append(" | ")
					.append(candidate.strategy).append(" | ").append(candidate.canAttempt == null ? "Runtime dependent"
							: candidate.canAttempt ? "Yes" : "No")
					.append(" | ").append(candidate.decision).append(" | ")
					.append(candidate.declineReason == null ? (candidate.condition == null ? "" : candidate.condition)
							: candidate.declineReason)
					.append('\n');
		}
		return text.toString();
	}
}
