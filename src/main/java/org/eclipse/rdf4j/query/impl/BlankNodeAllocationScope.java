/*
 * Hands out blank-node IDs for query evaluation that clash neither with reserved IDs nor, when a
 * checker is available, with IDs the backend already stores, and memoizes label-to-node mappings
 * per solution so that one label in one solution always yields the same node. Reservations from
 * values, bindings and datasets are queued by object identity and turned into IDs only when a node
 * is next created. Scopes become current on a thread through activate and its closeable, or are
 * found per owner object through weak keys that lapse once the owner is collected. Per-solution
 * label maps and cached algebra reference snapshots are also keyed weakly by object identity, and
 * both are purged lazily from reference queues.
 */
package org.eclipse.rdf4j.query.impl;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.BNodeIdResolver;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Allocates fresh blank-node identities for an evaluation, avoiding IDs that are reserved or, where the backend can
 * check it via {@code hasBNodeId}, already stored.
 */
@InternalUseOnly
public final class BlankNodeAllocationScope {

	/**
	 * Consulted by currentOrNew; each Activation restores the value it displaced.
	 */
	private static final ThreadLocal<BlankNodeAllocationScope> ACTIVE = new ThreadLocal<>();
	/**
	 * Receives the OwnerReferences whose owners were collected; forOwner drains it so SCOPES drops
	 * their entries.
	 */
	private static final ReferenceQueue<Object> OWNERS = new ReferenceQueue<>();
	private static final Map<OwnerReference, BlankNodeAllocationScope> SCOPES = new HashMap<>();
	/**
	 * IDs createBNode must never produce; it only grows, and every ID this scope hands out is
	 * added here.
	 */
	private final Set<String> unavailable = new HashSet<>();
	/**
	 * Identity-based sets, so equal but distinct node objects are each kept; they are resolved to
	 * IDs only on the next createBNode.
	 */
	private final Set<BNode> pendingBNodeReservations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<TripleTerm> pendingTripleTermReservations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Per identity-scope object, maps a remote ID to the local ID allocated for it.
	 */
	private final Map<Object, Map<String, String>> remoteAliases = new IdentityHashMap<>();
	private final Object remoteIdentityOwner = new Object();
	private final ReferenceQueue<Object> solutionQueue = new ReferenceQueue<>();
	private final Map<OwnerReference, SolutionOccurrence> solutions = new HashMap<>();
	private final ReferenceQueue<Object> algebraQueue = new ReferenceQueue<>();
	private final Map<OwnerReference, ReferenceSnapshot> algebraReferences = new HashMap<>();
	private final ThreadLocal<SolutionOccurrence> currentSolution = new ThreadLocal<>();
	private static final Object NULL_BINDINGS = new Object();
	private final String namespace;
	/**
	 * Null means no checker was supplied, so createBNode falls back to the bound local resolver or
	 * to the factory's own resolver.
	 */
	private final Predicate<String> alreadyKnown;
	private BNodeIdResolver localIdentityResolver;
	/**
	 * One counter shared by every prefix, so labelled and unlabelled candidates never reuse a
	 * number within a scope.
	 */
	private BigInteger next = BigInteger.ZERO;
	/**
	 * Set by reserve(String); once true, allocation without any stored-ID checker fails rather
	 * than risk a clash.
	 */
	private boolean fixedReferences;

	public BlankNodeAllocationScope() {
		this("rdf4j-" + UUID.randomUUID() + "-", null);
	}

	public BlankNodeAllocationScope(String namespace, Predicate<String> alreadyKnown) {
		this.namespace = Objects.requireNonNull(namespace);
		this.alreadyKnown = alreadyKnown;
	}

	/**
	 * The child gets a new namespace and counter and empty solution, alias and snapshot state, but
	 * copies of the reserved IDs, pending reservations, fixed-reference flag and resolver, so
	 * later reservations on either scope do not reach the other.
	 */
	public synchronized BlankNodeAllocationScope newEvaluationScope() {
		BlankNodeAllocationScope evaluation = new BlankNodeAllocationScope(
				"rdf4j-" + UUID.randomUUID() + "-", alreadyKnown);
		evaluation.unavailable.addAll(unavailable);
		evaluation.pendingBNodeReservations.addAll(pendingBNodeReservations);
		evaluation.pendingTripleTermReservations.addAll(pendingTripleTermReservations);
		evaluation.fixedReferences = fixedReferences;
		evaluation.localIdentityResolver = localIdentityResolver;
		return evaluation;
	}

	/**
	 * Ignored when an explicit checker exists or the factory cannot resolve IDs; binding the same
	 * resolver twice is a no-op, a different one throws.
	 */
	public synchronized void bindLocalValueFactory(ValueFactory factory) {
		if (alreadyKnown == null && factory instanceof BNodeIdResolver resolver) {
			if (localIdentityResolver != null && localIdentityResolver != resolver) {
				throw new QueryEvaluationException(
						"Unsupported blank-node identity: conflicting executing backends");
			}
			localIdentityResolver = resolver;
		}
	}

	/**
	 * Returns the scope active on this thread, or a fresh one if none is active.
	 */
	public static BlankNodeAllocationScope currentOrNew() {
		BlankNodeAllocationScope active = ACTIVE.get();
		// The fresh scope is not activated, so each call without an active scope returns a
		// different scope.
		return active == null ? new BlankNodeAllocationScope() : active;
	}

	/**
	 * Activations nest per thread and must be closed in reverse order; no lock is needed because
	 * ACTIVE is thread-local.
	 */
	public Activation activate() {
		BlankNodeAllocationScope previous = ACTIVE.get();
		ACTIVE.set(this);
		return new Activation(previous);
	}

	public final class Activation implements AutoCloseable {
		private final BlankNodeAllocationScope previous;
		private boolean closed;

		private Activation(BlankNodeAllocationScope previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			// Closing twice is harmless; the previous scope is restored, or the slot is cleared
			// when there was none.
			if (!closed) {
				closed = true;
				if (previous == null) {
					ACTIVE.remove();
				} else {
					ACTIVE.set(previous);
				}
			}
		}
	}

	public static synchronized BlankNodeAllocationScope forOwner(Object owner) {
		Objects.requireNonNull(owner);
		OwnerReference expired;
		// Purge expired owners first, so their entries cannot grow the map without bound.
		while ((expired = (OwnerReference) OWNERS.poll()) != null) {
			SCOPES.remove(expired);
		}
		// A new key equals an existing one for the same owner object, so repeated calls return the
		// same scope; the first call binds the thread's active scope if there is one.
		return SCOPES.computeIfAbsent(new OwnerReference(owner), ignored -> currentOrNew());
	}

	public synchronized void reserve(String id) {
		unavailable.add(Objects.requireNonNull(id));
		fixedReferences = true;
	}

	/** Reserves an ID without marking the scope as holding fixed references. */
	public synchronized void reserveKnownID(String id) {
		unavailable.add(Objects.requireNonNull(id));
	}

	public record IdentityStamp(Object identity, String state) {
		public IdentityStamp {
			Objects.requireNonNull(identity);
		}
	}

	/**
	 * Uses the referenced IDs as the known IDs too.
	 */
	public synchronized void rememberReferenceSnapshot(Object root, Set<String> ids,
			List<IdentityStamp> structure) {
		rememberReferenceSnapshot(root, ids, ids, structure);
	}

	public synchronized void rememberReferenceSnapshot(Object root, Set<String> ids,
			Set<String> knownIds, List<IdentityStamp> structure) {
		// The known set is the union of knownIds, ids and the non-null state of every blank-node
		// stamp; storing replaces any earlier snapshot for the same root.
		collectFinishedAlgebra();
		List<WeakIdentityStamp> stamps = new ArrayList<>(structure.size());
		Set<String> known = new HashSet<>(knownIds);
		known.addAll(ids);
		for (IdentityStamp stamp : structure) {
			// Stamps hold their objects weakly, so a cached snapshot keeps no algebra node alive.
			stamps.add(new WeakIdentityStamp(new WeakReference<>(stamp.identity()), stamp.state()));
			if (stamp.identity() instanceof BNode && stamp.state() != null) {
				known.add(stamp.state());
			}
		}
		algebraReferences.put(new OwnerReference(root, algebraQueue),
				new ReferenceSnapshot(Set.copyOf(ids), Set.copyOf(known), List.copyOf(stamps)));
	}

	/**
	 * Returns null when no snapshot exists or the structure changed since it was stored.
	 */
	public synchronized Set<String> getReferenceSnapshot(Object root,
			List<IdentityStamp> structure) {
		ReferenceSnapshot snapshot = matchingReferenceSnapshot(root, structure);
		return snapshot == null ? null : snapshot.ids();
	}

	public synchronized Set<String> getKnownIdentitySnapshot(Object root,
			List<IdentityStamp> structure) {
		ReferenceSnapshot snapshot = matchingReferenceSnapshot(root, structure);
		return snapshot == null ? null : snapshot.knownIds();
	}

	private ReferenceSnapshot matchingReferenceSnapshot(Object root,
			List<IdentityStamp> structure) {
		collectFinishedAlgebra();
		// A lookup key needs no queue; equality compares referents by identity.
		OwnerReference key = new OwnerReference(root, null);
		ReferenceSnapshot snapshot = algebraReferences.get(key);
		if (snapshot == null) {
			return null;
		}
		// Matches only when stamps agree position by position on object identity and on state; a
		// collected stamp object reads as null and therefore mismatches.
		if (snapshot.structure().size() == structure.size()) {
			boolean unchanged = true;
			for (int i = 0; unchanged && i < structure.size(); i++) {
				WeakIdentityStamp previous = snapshot.structure().get(i);
				IdentityStamp current = structure.get(i);
				unchanged = previous.identity().get() == current.identity()
						&& Objects.equals(previous.state(), current.state());
			}
			if (unchanged) {
				return snapshot;
			}
		}
		// A stale snapshot is dropped, so a later query even with the original structure returns
		// null. For example, stored [A:"x"] queried with [A:"y"] removes it.
		algebraReferences.remove(key);
		return null;
	}

	private void collectFinishedAlgebra() {
		OwnerReference expired;
		while ((expired = (OwnerReference) algebraQueue.poll()) != null) {
			algebraReferences.remove(expired);
		}
	}

	private record WeakIdentityStamp(WeakReference<Object> identity, String state) {
	}

	private record ReferenceSnapshot(Set<String> ids, Set<String> knownIds,
			List<WeakIdentityStamp> structure) {
	}

	/**
	 * Only blank nodes and triple terms matter; IRIs, literals and null are ignored.
	 */
	public synchronized void reserve(Value value) {
		if (value == null) {
			return;
		}
		if (value instanceof BNode bnode) {
			pendingBNodeReservations.add(bnode);
		} else if (value instanceof TripleTerm triple) {
			pendingTripleTermReservations.add(triple);
		}
	}

	/**
	 * Walks subjects and objects of nested triple terms depth-first, skipping objects already
	 * seen, and reserves every blank-node ID reached; predicates are not visited.
	 */
	private void reservePendingTripleTerms() {
		if (pendingTripleTermReservations.isEmpty()) {
			return;
		}
		Set<TripleTerm> roots = Collections
				.newSetFromMap(new IdentityHashMap<TripleTerm, Boolean>());
		roots.addAll(pendingTripleTermReservations);
		ArrayDeque<Value> pending = new ArrayDeque<>(roots);
		Set<Value> visited = Collections.newSetFromMap(new IdentityHashMap<Value, Boolean>());
		while (!pending.isEmpty()) {
			Value current = pending.removeLast();
			if (!visited.add(current)) {
				continue;
			}
			if (current instanceof BNode bnode) {
				unavailable.add(bnode.getID());
			} else if (current instanceof TripleTerm triple) {
				pending.add(triple.getSubject());
				pending.add(triple.getObject());
			}
		}
		// Only the roots taken at the start are removed.
		pendingTripleTermReservations.removeAll(roots);
	}

	private void reservePendingBNodes() {
		for (BNode bnode : pendingBNodeReservations) {
			unavailable.add(bnode.getID());
		}
		pendingBNodeReservations.clear();
	}

	public synchronized void reserve(BindingSet bindings) {
		if (bindings != null) {
			for (Binding binding : bindings) {
				reserve(binding.getValue());
			}
		}
	}

	/**
	 * Covers default, named and default-remove graphs and the default insert graph.
	 */
	public synchronized void reserve(Dataset dataset) {
		if (dataset != null) {
			reserveGraphs(dataset.getDefaultGraphResources());
			reserveGraphs(dataset.getNamedGraphResources());
			reserveGraphs(dataset.getDefaultRemoveGraphResources());
			reserve(dataset.getDefaultInsertGraphResource());
		}
	}

	private void reserveGraphs(Set<? extends Value> graphs) {
		if (graphs != null) {
			graphs.forEach(this::reserve);
		}
	}

	public synchronized BNode createBNode(ValueFactory factory) {
		return createBNode(factory, null);
	}

	/**
	 * The checker comes from the explicit predicate, then the bound local resolver, then the
	 * factory; pending reservations are applied first so the checks see them.
	 */
	private BNode createBNode(ValueFactory factory, String label) {
		reservePendingBNodes();
		reservePendingTripleTerms();
		Predicate<String> known = alreadyKnown;
		if (known == null && localIdentityResolver != null) {
			known = localIdentityResolver::hasBNodeId;
		}
		if (known == null && factory instanceof BNodeIdResolver resolver) {
			known = resolver::hasBNodeId;
		}
		if (known == null && fixedReferences) {
			throw new QueryEvaluationException(
					"Unsupported blank-node identity: backend cannot check stored IDs");
		}
		// Without a checker and label the factory picks the ID, and a clash with a reserved ID
		// fails because freshness cannot be proven.
		if (known == null && label == null) {
			BNode fresh = factory.createBNode();
			if (unavailable.add(fresh.getID())) {
				return new GeneratedBNode(fresh.getID());
			}
			throw new QueryEvaluationException(
					"Unsupported blank-node freshness: backend cannot check stored IDs after an allocation collision");
		}

		String prefix = label == null ? namespace : label + "_" + namespace;
		String candidate;
		while (true) {
			// Base-36 digits: with next at 35 the candidate ends in "z" and the following one in
			// "10"; a label "b" gives "b_" plus the namespace plus those digits.
			candidate = prefix + next.toString(Character.MAX_RADIX);
			next = next.add(BigInteger.ONE);
			// With a checker, reserved candidates are skipped; without one, a collision is an
			// error.
			if (unavailable.contains(candidate)) {
				if (known == null) {
					throw new QueryEvaluationException(
							"Unsupported blank-node freshness: backend cannot check stored IDs after an allocation collision");
				}
				continue;
			}
			if (known == null || !known.test(candidate)) {
				break;
			}
		}

		BNode fresh;
		try {
			fresh = factory.createBNode(candidate);
		} catch (IllegalArgumentException failure) {
			throw new QueryEvaluationException("Unsupported blank-node identifier domain", failure);
		}
		// The factory must keep the candidate verbatim, otherwise uniqueness checked on the
		// candidate would not hold for the node.
		if (!candidate.equals(fresh.getID())) {
			throw new QueryEvaluationException(
					"Unsupported blank-node identity: factory changed a candidate ID");
		}
		unavailable.add(candidate);
		// A GeneratedBNode is returned, not the factory's node object.
		return new GeneratedBNode(fresh.getID());
	}

	/**
	 * Always starts an empty occurrence, replacing any registered for the same target, and makes
	 * it current on this thread until the activation closes.
	 */
	public synchronized SolutionActivation beginSolutionOccurrence(BindingSet target) {
		collectFinishedSolutions();
		SolutionOccurrence occurrence = new SolutionOccurrence();
		if (target != null) {
			solutions.put(new OwnerReference(target, solutionQueue), occurrence);
		}
		SolutionOccurrence previous = currentSolution.get();
		currentSolution.set(occurrence);
		return new SolutionActivation(previous);
	}

	/**
	 * Reuses the mapping's occurrence unless this boundary was already visited, which starts a
	 * fresh one. For example, (m,b1) then (m,b2) share labels, but a second (m,b1) gets new ones.
	 * The boundary must be non-null.
	 */
	public synchronized SolutionActivation visitSolutionOccurrence(BindingSet mapping,
			Object boundary) {
		collectFinishedSolutions();
		Object identity = mapping == null ? NULL_BINDINGS : mapping;
		OwnerReference key = new OwnerReference(identity, solutionQueue);
		SolutionOccurrence occurrence = solutions.get(key);
		if (occurrence == null || occurrence.visited.containsKey(boundary)) {
			occurrence = new SolutionOccurrence();
			solutions.put(key, occurrence);
		}
		occurrence.visited.put(Objects.requireNonNull(boundary), Boolean.TRUE);
		SolutionOccurrence previous = currentSolution.get();
		currentSolution.set(occurrence);
		return new SolutionActivation(previous);
	}

	/**
	 * Restores the occurrence that was current on this thread before the activation.
	 */
	public final class SolutionActivation implements AutoCloseable {
		private final SolutionOccurrence previous;
		private boolean closed;

		private SolutionActivation(SolutionOccurrence previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				if (previous == null) {
					currentSolution.remove();
				} else {
					currentSolution.set(previous);
				}
			}
		}
	}

	private void collectFinishedSolutions() {
		OwnerReference expired;
		while ((expired = (OwnerReference) solutionQueue.poll()) != null) {
			solutions.remove(expired);
		}
	}

	public synchronized BNode getOrCreateBNode(String label, BindingSet bindings,
			ValueFactory factory) {
		// Binding values are reserved first so the new node cannot reuse an ID already present in
		// the solution.
		reserve(bindings);
		collectFinishedSolutions();
		// The thread's current occurrence wins; otherwise one is keyed by the binding set's
		// identity.
		SolutionOccurrence occurrence = currentSolution.get();
		if (occurrence == null) {
			Object identity = bindings == null ? NULL_BINDINGS : bindings;
			occurrence = solutions.computeIfAbsent(new OwnerReference(identity, solutionQueue),
					ignored -> new SolutionOccurrence());
		}
		// Memoized per occurrence: the same non-null label returns the same node until the
		// occurrence is replaced.
		return occurrence.labels.computeIfAbsent(Objects.requireNonNull(label),
				ignored -> createBNode(factory, label));
	}

	private static final class SolutionOccurrence {
		private final Map<String, BNode> labels = new HashMap<>();
		private final Map<Object, Boolean> visited = new IdentityHashMap<>();
	}

	/**
	 * Immutable copy of a label map; Map.copyOf rejects null keys and values.
	 */
	public record SolutionSnapshot(Map<String, BNode> labels) implements Serializable {
		public SolutionSnapshot {
			labels = Map.copyOf(labels);
		}
	}

	public synchronized SolutionSnapshot snapshotCurrentSolution() {
		SolutionOccurrence occurrence = currentSolution.get();
		return new SolutionSnapshot(occurrence == null ? Map.of() : occurrence.labels);
	}

	/**
	 * Registers a new occurrence seeded with the snapshot's labels for this mapping, replacing any
	 * existing one, without making it current.
	 */
	public synchronized void restoreSolution(BindingSet mapping, SolutionSnapshot snapshot) {
		collectFinishedSolutions();
		SolutionOccurrence occurrence = new SolutionOccurrence();
		occurrence.labels.putAll(snapshot.labels());
		solutions.put(new OwnerReference(mapping, solutionQueue), occurrence);
	}

	/**
	 * Each remote ID gets one local ID per identity scope, allocated lazily and unlabelled.
	 */
	synchronized String getOrCreateRemoteAlias(Object identityScope, String remoteID,
			ValueFactory factory) {
		return remoteAliases.computeIfAbsent(identityScope, ignored -> new HashMap<>())
				.computeIfAbsent(remoteID, ignored -> createBNode(factory).getID());
	}

	Object remoteIdentityOwner() {
		return remoteIdentityOwner;
	}

	/**
	 * The hash is fixed from the identity hash at creation, so it stays valid after the referent
	 * is collected; after collection equals holds only for the same reference object, which is
	 * exactly the key that the queue returns for removal.
	 */
	private static final class OwnerReference extends WeakReference<Object> {
		private final int hash;

		OwnerReference(Object owner) {
			this(owner, OWNERS);
		}

		OwnerReference(Object owner, ReferenceQueue<Object> queue) {
			super(owner, queue);
			hash = System.identityHashCode(owner);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof OwnerReference reference
					&& get() != null && get() == reference.get();
		}
	}
}
