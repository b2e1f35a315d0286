/*
 * Imports blank nodes from remote results and keeps each node's remote provenance (identity scope,
 * remote ID, canonical flag) outside the node, in a Registry keyed by weak identity references. A
 * node's provenance is therefore tied to that exact instance and disappears when the node is
 * collected or deserialized. ResponseScope turns returned values into local aliases through a
 * BlankNodeAllocationScope and reuses original execution values that correspond. toRemoteBindings
 * and toRemoteValue go the other way and reject any blank node without a canonical ID for the
 * receiving scope. SpillScope swaps nodes for serializable numbered records and restores them, and
 * preserveProvenance re-attaches provenance to copied values.
 */
package org.eclipse.rdf4j.query.impl;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleBNode;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * A blank node imported from a remote result, carrying a local owner and its remote provenance in a weakly keyed
 * registry.
 */
@InternalUseOnly
public final class RemoteBNode extends SimpleBNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized node has a null registry and getProvenance returns null;
	 * requireProvenance then throws for it.
	 */
	private final transient Registry registry;
	/**
	 * Compared by reference (==) in sameTrustedIdentity, SpillScope.replace and ResponseScope.map;
	 * it is the allocation owner that created this alias.
	 */
	private final transient Object localOwner;

	private RemoteBNode(String alias, Registry registry, Object localOwner, Provenance provenance) {
		super(alias);
		this.registry = Objects.requireNonNull(registry);
		this.localOwner = Objects.requireNonNull(localOwner);
		// Registration is keyed by this instance's identity, so another object with the same ID
		// has no provenance unless it is registered separately.
		registry.register(this, provenance);
	}

	/**
	 * identityScope is always compared by reference and remoteID by equals; canonicalResultID
	 * marks the remote ID as usable across results of that scope.
	 */
	public record Provenance(Object identityScope, String remoteID, boolean canonicalResultID) {
	}

	public Provenance getProvenance() {
		// Null when the transient fields are absent or the registry has no live entry for this
		// exact instance.
		return registry == null || localOwner == null ? null : registry.lookup(this);
	}

	/**
	 * Stricter identity check than {@code equals}, comparing owner and provenance. Returns {@code false} when the
	 * provenance of either node is no longer available.
	 */
	public static boolean sameTrustedIdentity(RemoteBNode first, RemoteBNode second) {
		Provenance firstProvenance = first.getProvenance();
		Provenance secondProvenance = second.getProvenance();
		// Either node losing its provenance, for example after being collected from the registry
		// or deserialized, makes the check fail rather than fall back to ID equality.
		if (firstProvenance == null || secondProvenance == null) {
			return false;
		}
		// Since && binds tighter than ||, there are two routes to true. The first needs the same
		// owner by reference, equal aliases and equal provenance. The second needs both nodes
		// canonical with the same non-null scope and remote ID, whatever their owners or aliases.
		// Example: alias "a1" under owner X and alias "b7" under owner Y, both canonical with
		// scope S and remote ID "r", match through the second route.
		return (first.localOwner == second.localOwner && first.getID().equals(second.getID()))
				&& sameProvenance(firstProvenance, secondProvenance)
				|| (firstProvenance.canonicalResultID()
						&& secondProvenance.canonicalResultID()
						&& firstProvenance.identityScope() != null
						&& firstProvenance.identityScope() == secondProvenance.identityScope()
						&& firstProvenance.remoteID().equals(secondProvenance.remoteID()));
	}

	/**
	 * Swaps nodes for serializable records holding a counter value and an alias, and keeps the
	 * real values in its own maps so that resolve can restore them. One counter serves both node
	 * kinds, so no two records from one scope share a number. Records are valid only until close.
	 */
	public static final class SpillScope implements AutoCloseable {
		private final Map<BigInteger, SpillEntry> entries = new HashMap<>();
		private final Map<String, SpilledNode> references = new HashMap<>();
		private final Map<BigInteger, RepositoryBNode> repositoryEntries = new HashMap<>();
		private final Map<RepositoryKey, SpilledRepositoryNode> repositoryReferences = new HashMap<>();
		/**
		 * Private to the scope and holds the provenance of nodes rebuilt by resolve for as long as
		 * those nodes stay reachable.
		 */
		private final Registry registry = new Registry();
		/**
		 * A BigInteger, so the reference counter cannot overflow however many nodes are spilled.
		 */
		private BigInteger next = BigInteger.ZERO;

		/**
		 * Replace a repository or remote blank node with a scope-local spill reference. Other values are returned
		 * unchanged.
		 */
		public Object replace(Object value) {
			if (value instanceof RepositoryBNode node) {
				// Repository nodes are deduplicated by ID, raw ID and reference flag. The first
				// spilled node gets reference 0 and the next distinct one gets 1, while a repeat
				// gets back its earlier record.
				RepositoryKey key = new RepositoryKey(node.getID(), node.getRawID(), node.isReference());
				SpilledRepositoryNode previous = repositoryReferences.get(key);
				if (previous != null) {
					return previous;
				}
				BigInteger reference = next;
				next = next.add(BigInteger.ONE);
				repositoryEntries.put(reference, node);
				SpilledRepositoryNode spill = new SpilledRepositoryNode(reference, node.getID());
				repositoryReferences.put(key, spill);
				return spill;
			}
			if (!(value instanceof RemoteBNode node)) {
				// Every other value, including a plain BNode or a triple term containing remote
				// nodes, passes through untouched.
				return value;
			}
			Provenance provenance = node.getProvenance();
			if (provenance == null) {
				// A remote node without provenance could not be rebuilt by resolve, so it is
				// refused here instead.
				throw new QueryEvaluationException("Unsupported blank-node identity: spill lost remote provenance");
			}
			// Remote nodes are deduplicated by alias alone. A second node with the same alias is
			// accepted only when its owner (by reference) and provenance match the first one.
			SpilledNode existing = references.get(node.getID());
			if (existing != null) {
				// Never null here, because entries and references are always filled together.
				SpillEntry entry = entries.get(existing.reference());
				if (entry.localOwner() == node.localOwner && sameProvenance(entry.provenance(), provenance)) {
					return existing;
				}
				throw new QueryEvaluationException("Unsupported blank-node identity: conflicting execution spill authority");
			}
			BigInteger reference = next;
			next = next.add(BigInteger.ONE);
			entries.put(reference, new SpillEntry(node.getID(), node.localOwner, provenance));
			SpilledNode spill = new SpilledNode(reference, node.getID());
			references.put(node.getID(), spill);
			return spill;
		}

		public Object resolve(Object value) {
			if (value instanceof SpilledRepositoryNode node) {
				RepositoryBNode entry = repositoryEntries.get(node.reference());
				// The alias check rejects a record that carries a reused number but a different
				// alias, such as one issued by another scope. After close, every record is
				// rejected.
				if (entry != null && entry.getID().equals(node.alias())) {
					return entry;
				}
				throw new QueryEvaluationException("Unsupported blank-node identity: unknown repository spill reference");
			}
			if (!(value instanceof SpilledNode node)) {
				return value;
			}
			SpillEntry entry = entries.get(node.reference());
			if (entry == null || !entry.alias().equals(node.alias())) {
				throw new QueryEvaluationException("Unsupported blank-node identity: unknown execution spill reference");
			}
			// A fresh instance on every call, registered in this scope's registry. It is not
			// identical to the spilled node, but owner and provenance are copied, so
			// sameTrustedIdentity still holds.
			return new RemoteBNode(entry.alias(), registry, entry.localOwner(), entry.provenance());
		}

		@Override
		public void close() {
			// Only the maps are cleared; the counter keeps running and the registry keeps entries
			// for nodes that are still live.
			entries.clear();
			references.clear();
			repositoryEntries.clear();
			repositoryReferences.clear();
		}
	}

	private record RepositoryKey(String id, String rawID, boolean reference) {
	}

	private record SpillEntry(String alias, Object localOwner, Provenance provenance) {
	}

	private static boolean sameProvenance(Provenance first, Provenance second) {
		return first.identityScope() == second.identityScope()
				&& first.remoteID().equals(second.remoteID())
				&& first.canonicalResultID() == second.canonicalResultID();
	}

	/**
	 * Holds no owner or provenance, so it can be serialized without the transient state of the
	 * node it stands for.
	 */
	private record SpilledNode(BigInteger reference, String alias) implements Serializable {
	}

	private record SpilledRepositoryNode(BigInteger reference, String alias) implements Serializable {
	}

	public static ResponseScope newResponseScope(BlankNodeAllocationScope allocation, ValueFactory localFactory,
			Object identityScope, boolean canonicalResultIDs) {
		return new ResponseScope(allocation, localFactory, identityScope, canonicalResultIDs);
	}

	/**
	 * Maps the values of one remote response into local blank nodes. nodes makes a plain blank
	 * node ID that is repeated within the response map to the same local node. imported does the
	 * same for RemoteBNodes from other owners, first by owner identity and then by alias.
	 */
	public static final class ResponseScope {
		private final BlankNodeAllocationScope allocation;
		private final ValueFactory localFactory;
		private final Object identityScope;
		private final boolean canonicalIDs;
		private final Map<String, BNode> nodes = new HashMap<>();
		private final Map<Object, Map<String, ImportedNode>> imported = new IdentityHashMap<>();
		private final Registry registry = new Registry();

		private ResponseScope(BlankNodeAllocationScope allocation, ValueFactory localFactory, Object identityScope,
				boolean canonicalResultIDs) {
			this.allocation = Objects.requireNonNull(allocation);
			this.localFactory = Objects.requireNonNull(localFactory);
			this.identityScope = identityScope;
			// A null identity scope always disables canonical aliases, even when the caller asks
			// for them.
			this.canonicalIDs = canonicalResultIDs && identityScope != null;
		}

		public void seedOriginalBindings(BindingSet bindings) {
			allocation.reserve(bindings);
		}

		public Value map(Value value) {
			// RemoteBNode is tested before BNode because it is also a BNode and must keep its
			// existing provenance.
			if (value instanceof RemoteBNode source) {
				Provenance provenance = requireProvenance(source);
				// A node already owned by this allocation is returned as it is, with no new alias.
				if (source.localOwner == allocation.remoteIdentityOwner()) {
					return value;
				}
				Map<String, ImportedNode> originNodes = imported.computeIfAbsent(source.localOwner,
						ignored -> new HashMap<>());
				ImportedNode existing = originNodes.get(source.getID());
				if (existing != null) {
					// The same alias under the same owner must bring identical provenance;
					// otherwise one alias would stand for two remote identities.
					if (!sameProvenance(existing.provenance(), provenance)) {
						throw new QueryEvaluationException("Unsupported blank-node identity: conflicting response alias authority");
					}
					return existing.alias();
				}
				// Canonical IDs take their alias from the allocation keyed by scope and remote ID,
				// so later lookups of the same remote ID can return the same alias. Any other ID
				// gets a fresh blank node.
				String alias = provenance.canonicalResultID()
						? allocation.getOrCreateRemoteAlias(provenance.identityScope(), provenance.remoteID(), localFactory)
						: allocation.createBNode(localFactory).getID();
				// The source's provenance is carried over unchanged rather than rewritten with
				// this scope's identity scope.
				RemoteBNode node = new RemoteBNode(alias, registry, allocation.remoteIdentityOwner(), provenance);
				originNodes.put(source.getID(), new ImportedNode(node, provenance));
				return node;
			}
			if (value instanceof BNode source) {
				// The plain node's ID becomes the remote ID. Example: _:b1 seen twice in one
				// response gets one alias and one RemoteBNode with provenance (scope, "b1",
				// canonicalIDs).
				return nodes.computeIfAbsent(source.getID(), id -> {
					String alias = canonicalIDs
							? allocation.getOrCreateRemoteAlias(identityScope, id, localFactory)
							: allocation.createBNode(localFactory).getID();
					return new RemoteBNode(alias, registry, allocation.remoteIdentityOwner(),
							new Provenance(identityScope, id, canonicalIDs));
				});
			}
			if (value instanceof TripleTerm source) {
				Value mappedSubject = map(source.getSubject());
				Value mappedObject = map(source.getObject());
				// A new triple term is built only when the subject or object was replaced. The
				// Resource cast holds because map returns a blank node or the unchanged value.
				if (mappedSubject != source.getSubject() || mappedObject != source.getObject()) {
					return SimpleValueFactory.getInstance().createTripleTerm((Resource) mappedSubject,
							source.getPredicate(), mappedObject);
				}
			}
			return value;
		}

		public BindingSet map(BindingSet bindings, BindingSet originalBindings) {
			// Copy-on-write. Example: for {a=IRI, b=_:x}, a is left alone, and at b all bindings
			// are copied once before b is overwritten. With no replacement the input instance
			// itself is returned.
			MapBindingSet mapped = null;
			for (String name : bindings.getBindingNames()) {
				// Without original bindings every value goes through plain map(Value) import.
				Value original = originalBindings == null ? null : originalBindings.getValue(name);
				Value value = bindings.getValue(name);
				Value replacement = map(value, original);
				if (replacement != value) {
					if (mapped == null) {
						mapped = new MapBindingSet(bindings.size());
						for (String existing : bindings.getBindingNames()) {
							mapped.addBinding(existing, bindings.getValue(existing));
						}
					}
					mapped.setBinding(name, replacement);
				}
			}
			return mapped == null ? bindings : mapped;
		}

		/**
		 * Map one returned value against the original execution value. A value corresponding to the original reuses
		 * it; every other value is freshly imported.
		 */
		public Value map(Value value, Value original) {
			// Reusing the original keeps the caller's node instance. validateProvenance still
			// throws when a RemoteBNode inside it has lost its provenance.
			if (original != null && (value == original || corresponds(original, value))) {
				validateProvenance(original);
				return original;
			}
			return map(value);
		}

		private boolean corresponds(Value original, Value returned) {
			if (original == returned) {
				validateProvenance(original);
				return true;
			}
			// Blank nodes correspond only when canonical IDs are in force for this response, and
			// only when the original belongs to this response's identity scope.
			if (original instanceof RemoteBNode source
					&& returned instanceof BNode returnedNode
					&& canonicalIDs) {
				Provenance provenance = requireProvenance(source);
				if (returned instanceof RemoteBNode returnedRemote) {
					Provenance returnedProvenance = requireProvenance(returnedRemote);
					// A returned RemoteBNode must carry exactly the original's provenance.
					return provenance.canonicalResultID()
							&& provenance.identityScope() == identityScope
							&& sameProvenance(provenance, returnedProvenance);
				}
				// A plain returned node must have the original's remote ID as its ID. Example:
				// original provenance (S, "r", true) in scope S and returned _:r correspond, so
				// the original is reused.
				return provenance.canonicalResultID()
						&& provenance.identityScope() == identityScope
						&& provenance.remoteID().equals(returnedNode.getID());
			}
			if (original instanceof TripleTerm originalTriple && returned instanceof TripleTerm returnedTriple) {
				// The predicate must be equal, while subject and object go through component
				// matching, recursing into nested triple terms.
				return originalTriple.getPredicate().equals(returnedTriple.getPredicate())
						&& componentCorresponds(originalTriple.getSubject(), returnedTriple.getSubject())
						&& componentCorresponds(originalTriple.getObject(), returnedTriple.getObject());
			}
			return false;
		}

		private boolean componentCorresponds(Value original, Value returned) {
			// Blank nodes and triple terms need correspondence, and any other component needs
			// plain equality.
			return original instanceof BNode || original instanceof TripleTerm
					? corresponds(original, returned)
					: original.equals(returned);
		}
	}

	private record ImportedNode(RemoteBNode alias, Provenance provenance) {
	}

	private static Provenance requireProvenance(RemoteBNode value) {
		Provenance provenance = value.getProvenance();
		if (provenance == null) {
			throw new QueryEvaluationException("Unsupported blank-node identity: remote provenance is no longer available");
		}
		return provenance;
	}

	/**
	 * Walks into triple terms so that a RemoteBNode nested at any depth must still have its
	 * provenance.
	 */
	private static void validateProvenance(Value value) {
		if (value instanceof RemoteBNode node) {
			requireProvenance(node);
		} else if (value instanceof TripleTerm triple) {
			validateProvenance(triple.getSubject());
			validateProvenance(triple.getObject());
		}
	}

	/**
	 * Return the caller's original bindings of a transport binding set, or the given bindings otherwise.
	 */
	public static BindingSet originalBindings(BindingSet bindings) {
		// Only bindings built by toRemoteBindings carry an original; any other binding set is its
		// own original.
		return bindings instanceof TransportBindings transport ? transport.original : bindings;
	}

	/**
	 * Transform one caller binding snapshot to the wire representation; only the relevant names are converted.
	 */
	public static BindingSet toRemoteBindings(BindingSet bindings, Set<String> relevantNames, Object receivingScope,
			boolean referenceSupport, boolean canonicalIDs) {
		return toRemoteBindings(bindings, EmptyBindingSet.getInstance(), relevantNames, receivingScope,
				referenceSupport, canonicalIDs);
	}

	/**
	 * Transform caller bindings plus additional bindings to the wire representation.
	 */
	public static BindingSet toRemoteBindings(BindingSet bindings, BindingSet additionalBindings,
			Set<String> relevantNames, Object receivingScope, boolean referenceSupport, boolean canonicalIDs) {
		// Unwrapping means that transport bindings passed back in are rebuilt from the caller's
		// snapshot, not from their wire values.
		BindingSet source = originalBindings(bindings);
		// Copy the caller's bindings into a local snapshot and into the transport input.
		MapBindingSet localOriginal = new MapBindingSet(source.size());
		MapBindingSet transportInput = new MapBindingSet(source.size() + additionalBindings.size());
		for (Binding binding : source) {
			localOriginal.addBinding(binding);
			transportInput.addBinding(binding);
		}
		for (Binding binding : additionalBindings) {
			// setBinding lets an additional binding replace a caller binding of the same name.
			transportInput.setBinding(binding.getName(), binding.getValue());
		}
		MapBindingSet transport = new MapBindingSet(transportInput.size());
		for (Binding binding : transportInput) {
			// Only relevant names are converted, and each conversion may throw for a blank node.
			// Other names are copied unchanged, blank nodes included.
			Value value = relevantNames.contains(binding.getName())
					? toRemoteValue(binding.getValue(), receivingScope, referenceSupport, canonicalIDs)
					: binding.getValue();
			transport.addBinding(binding.getName(), value);
		}
		// The result exposes the wire values, and originalBindings recovers the read-only snapshot
		// of the caller's values.
		return new TransportBindings(new Snapshot(localOriginal), transport);
	}

	/**
	 * Read-only binding set view over a copied binding set.
	 */
	private static class Snapshot extends AbstractBindingSet {
		private static final long serialVersionUID = 1L;
		private final MapBindingSet values;

		Snapshot(MapBindingSet values) {
			this.values = values;
		}

		@Override
		public Set<String> getBindingNames() {
			// Wrapped so that callers cannot change the copied names through this view.
			return Collections.unmodifiableSet(values.getBindingNames());
		}

		@Override
		public Binding getBinding(String name) {
			return values.getBinding(name);
		}

		@Override
		public Value getValue(String name) {
			return values.getValue(name);
		}

		@Override
		public boolean hasBinding(String name) {
			return values.hasBinding(name);
		}

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public Iterator<Binding> iterator() {
			Iterator<Binding> iterator = values.iterator();
			// The wrapper does not override remove, so it uses Iterator's default, which throws
			// UnsupportedOperationException and keeps the snapshot read-only.
			return new Iterator<>() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public Binding next() {
					return iterator.next();
				}
			};
		}
	}

	/**
	 * Transported bindings that also keep the caller's original bindings, as returned by
	 * {@link #originalBindings(BindingSet)}.
	 */
	private static final class TransportBindings extends Snapshot {
		private static final long serialVersionUID = 1L;
		private final BindingSet original;

		TransportBindings(BindingSet original, MapBindingSet values) {
			super(values);
			this.original = original;
		}
	}

	/**
	 * Convert a local RDF value for a remote receiver. Blank nodes are only allowed when they carry a canonical remote
	 * ID of the receiving scope; all others are denied.
	 */
	public static Value toRemoteValue(Value value, Object receivingScope, boolean referenceSupport, boolean canonicalIDs) {
		if (value instanceof BNode) {
			// The only accepted blank node is a RemoteBNode whose provenance is canonical and
			// whose scope is, by reference, the receiving scope, with both support flags set. It
			// goes out as a plain blank node named by its remote ID; any other blank node throws.
			if (value instanceof RemoteBNode remote && receivingScope != null
					&& referenceSupport && canonicalIDs) {
				Provenance provenance = remote.getProvenance();
				if (provenance != null && provenance.canonicalResultID()
						&& provenance.identityScope() == receivingScope) {
					return SimpleValueFactory.getInstance().createBNode(provenance.remoteID());
				}
			}
			throw new QueryEvaluationException(
					"Unsupported blank-node identity: no trusted receiving scope and canonical ID mapping");
		}
		if (value instanceof TripleTerm triple) {
			// Recursion into a triple term means that a disallowed blank node nested anywhere
			// makes the whole value fail.
			Value mappedSubject = toRemoteValue(triple.getSubject(), receivingScope, referenceSupport, canonicalIDs);
			Value mappedObject = toRemoteValue(triple.getObject(), receivingScope, referenceSupport, canonicalIDs);
			if (mappedSubject != triple.getSubject() || mappedObject != triple.getObject()) {
				return SimpleValueFactory.getInstance().createTripleTerm((Resource) mappedSubject,
						triple.getPredicate(), mappedObject);
			}
		}
		return value;
	}

	public static Value preserveProvenance(Value original, Value captured) {
		// Generated and repository nodes keep the original instance as long as the copy is a blank
		// node with the same ID.
		if (original instanceof GeneratedBNode || original instanceof RepositoryBNode) {
			if (captured instanceof BNode copied && ((BNode) original).getID().equals(copied.getID())) {
				return original;
			}
			throw new QueryEvaluationException("Unsupported blank-node identity: value copy changed result identity");
		}
		// An identical value needs no work, except a RemoteBNode, which still gets its provenance
		// checked.
		if (original == captured && !(original instanceof RemoteBNode)) {
			return captured;
		}
		if (original instanceof RemoteBNode remote) {
			return preserveRemoteBNode(remote, captured);
		}
		if (original instanceof TripleTerm originalTriple && captured instanceof TripleTerm capturedTriple) {
			return preserveTripleProvenance(originalTriple, capturedTriple);
		}
		// A copy that is no longer a triple term cannot carry the nested remote nodes of its
		// original, so this fails. Non-triple originals never contain them, so they fall through
		// to the captured value.
		if (!(captured instanceof TripleTerm) && containsRemoteIdentity(original)) {
			throw new QueryEvaluationException("Unsupported blank-node identity: value copy lost nested provenance");
		}
		return captured;
	}

	/**
	 * Transfer the provenance of a remote blank node to a copy with the same alias.
	 */
	private static Value preserveRemoteBNode(RemoteBNode original, Value captured) {
		// The copy must stay a blank node with the same alias, and the original must still have
		// its provenance.
		if (!(captured instanceof BNode copy) || !original.getID().equals(copy.getID())) {
			throw new QueryEvaluationException("Unsupported blank-node identity: value copy changed its alias");
		}
		Provenance provenance = original.getProvenance();
		if (provenance == null) {
			throw new QueryEvaluationException("Unsupported blank-node identity: remote provenance is no longer available");
		}
		if (captured == original) {
			return captured;
		}
		// A RemoteBNode copy is accepted as it is only when it shares registry and owner and the
		// registry returns the very same Provenance instance.
		if (captured instanceof RemoteBNode copied
				&& copied.registry == original.registry
				&& copied.localOwner == original.localOwner
				&& copied.getProvenance() == provenance) {
			return captured;
		}
		// Otherwise the copy's alias is registered again under the original's registry, owner and
		// provenance.
		return new RemoteBNode(copy.getID(), original.registry, original.localOwner, provenance);
	}

	private static Value preserveTripleProvenance(TripleTerm original, TripleTerm captured) {
		if (original == captured) {
			return captured;
		}
		// Walks the original and captured trees together with an explicit stack instead of
		// recursion. completed memoizes results per identity pair, so shared sub-terms are
		// processed once, and active holds the pairs on the current path.
		Map<IdentityPair, Value> completed = new HashMap<>();
		Set<IdentityPair> active = new HashSet<>();
		ArrayDeque<PreservationFrame> frames = new ArrayDeque<>();
		PreservationFrame root = new PreservationFrame(original, captured);
		frames.push(root);
		active.add(root.key);
		while (!frames.isEmpty()) {
			PreservationFrame frame = frames.peek();
			Value cachedResult = completed.get(frame.key);
			// Another path already finished this pair, so its result is simply reused.
			if (cachedResult != null) {
				frames.pop();
				active.remove(frame.key);
				continue;
			}
			if (frame.original == frame.captured && !(frame.original instanceof RemoteBNode)) {
				completed.put(frame.key, frame.captured);
				frames.pop();
				active.remove(frame.key);
				continue;
			}
			if (frame.original instanceof RemoteBNode remote) {
				completed.put(frame.key, preserveRemoteBNode(remote, frame.captured));
				frames.pop();
				active.remove(frame.key);
				continue;
			}
			if (frame.original instanceof TripleTerm originalTriple
					&& frame.captured instanceof TripleTerm capturedTriple) {
				if (!frame.childrenLoaded) {
					frame.originalSubject = originalTriple.getSubject();
					frame.capturedSubject = capturedTriple.getSubject();
					frame.originalObject = originalTriple.getObject();
					frame.capturedObject = capturedTriple.getObject();
					frame.subjectKey = new IdentityPair(frame.originalSubject, frame.capturedSubject);
					frame.objectKey = new IdentityPair(frame.originalObject, frame.capturedObject);
					frame.childrenLoaded = true;
				}
				// nextChild 0 is the subject and 1 the object. After a pushed child frame
				// completes, the loop returns to this frame and finds the child's result in
				// completed.
				if (frame.nextChild < 2) {
					IdentityPair childKey = frame.nextChild == 0 ? frame.subjectKey : frame.objectKey;
					Value childOriginal = frame.nextChild == 0 ? frame.originalSubject : frame.originalObject;
					Value childCaptured = frame.nextChild == 0 ? frame.capturedSubject : frame.capturedObject;
					Value preserved = completed.get(childKey);
					if (preserved != null) {
						frame.setChildResult(frame.nextChild, preserved);
						frame.nextChild++;
						continue;
					}
					if (childOriginal == childCaptured && !(childOriginal instanceof RemoteBNode)) {
						completed.put(childKey, childCaptured);
						frame.setChildResult(frame.nextChild, childCaptured);
						frame.nextChild++;
						continue;
					}
					// A pair already on the current path means the term contains itself, and it
					// could never be completed.
					if (active.contains(childKey)) {
						throw new QueryEvaluationException("Cyclic RDF value cannot preserve blank-node provenance");
					}
					active.add(childKey);
					frames.push(new PreservationFrame(childOriginal, childCaptured));
					continue;
				}
				// The triple term is rebuilt only when the subject or object changed. The Resource
				// cast holds because a subject stays the captured subject, a blank node or a
				// triple term.
				Value result = frame.preservedSubject == frame.capturedSubject
						&& frame.preservedObject == frame.capturedObject
								? frame.captured
								: SimpleValueFactory.getInstance().createTripleTerm((Resource) frame.preservedSubject,
										capturedTriple.getPredicate(), frame.preservedObject);
				completed.put(frame.key, result);
				frames.pop();
				active.remove(frame.key);
				continue;
			}
			// Shapes that differ, such as a triple term copied into a non-triple, fail only when
			// provenance would be lost.
			if (!(frame.captured instanceof TripleTerm)
					&& containsRemoteIdentity(frame.original)) {
				throw new QueryEvaluationException("Unsupported blank-node identity: value copy lost nested provenance");
			}
			completed.put(frame.key, frame.captured);
			frames.pop();
			active.remove(frame.key);
		}
		// Every path that pops the root first stores its result, so this is never null on a normal
		// return.
		return completed.get(root.key);
	}

	/**
	 * One stack entry for a pair of original and captured values. The children are loaded lazily
	 * and their preserved results are collected before the parent is rebuilt.
	 */
	private static final class PreservationFrame {
		private final Value original;
		private final Value captured;
		private final IdentityPair key;
		private Value originalSubject;
		private Value capturedSubject;
		private Value originalObject;
		private Value capturedObject;
		private Value preservedSubject;
		private Value preservedObject;
		private IdentityPair subjectKey;
		private IdentityPair objectKey;
		private int nextChild;
		private boolean childrenLoaded;

		private PreservationFrame(Value original, Value captured) {
			this.original = original;
			this.captured = captured;
			this.key = new IdentityPair(original, captured);
		}

		private void setChildResult(int index, Value value) {
			if (index == 0) {
				preservedSubject = value;
			} else {
				preservedObject = value;
			}
		}
	}

	/**
	 * Identity hash and == make two equal but distinct values different keys, which is what the
	 * cycle and memo checks need.
	 */
	private static final class IdentityPair {
		private final Value original;
		private final Value captured;

		private IdentityPair(Value original, Value captured) {
			this.original = original;
			this.captured = captured;
		}

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(original) + System.identityHashCode(captured);
		}

		@Override
		public boolean equals(Object obj) {
			return this == obj || obj instanceof IdentityPair other
					&& original == other.original
					&& captured == other.captured;
		}
	}

	public static boolean containsRemoteIdentity(Value value) {
		if (value == null) {
			return false;
		}
		if (value instanceof RemoteBNode) {
			return true;
		}
		if (!(value instanceof TripleTerm)) {
			return false;
		}
		// The visited set uses identity, so each triple term is expanded at most once, even in a
		// cyclic structure. Any RemoteBNode found at any depth returns true at once.
		Set<Value> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<Value> pending = new ArrayDeque<>();
		pending.push(value);
		while (!pending.isEmpty()) {
			Value current = pending.pop();
			if (current instanceof RemoteBNode) {
				return true;
			}
			if (current instanceof TripleTerm triple && visited.add(current)) {
				pending.push(triple.getSubject());
				pending.push(triple.getObject());
			}
		}
		return false;
	}

	/**
	 * Maps nodes to provenance by weak identity. Each synchronized call first drops the entries
	 * whose nodes were garbage collected.
	 */
	private static final class Registry {
		private final ReferenceQueue<RemoteBNode> expired = new ReferenceQueue<>();
		private final Map<Key, Provenance> values = new HashMap<>();

		private void collect() {
			for (Key key; (key = (Key) expired.poll()) != null;) {
				values.remove(key);
			}
		}

		synchronized void register(RemoteBNode value, Provenance provenance) {
			collect();
			// The stored key is tied to the queue so that it is enqueued, and later removed, once
			// the node is collected.
			values.put(new Key(value, expired), provenance);
		}

		synchronized Provenance lookup(RemoteBNode value) {
			collect();
			// The probe key has no queue, so it is never enqueued, and it matches a stored key
			// only while the node is alive.
			return values.get(new Key(value, null));
		}
	}

	private static final class Key extends WeakReference<RemoteBNode> {
		private final int hash;

		Key(RemoteBNode value, ReferenceQueue<RemoteBNode> queue) {
			super(value, queue);
			// The hash is fixed at creation, so a stored key keeps its hash after its referent is
			// cleared.
			this.hash = System.identityHashCode(value);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			// A cleared key equals only itself, so collect removes it by the same Key object
			// polled from the queue.
			return this == obj || obj instanceof Key other && get() != null && get() == other.get();
		}
	}
}
