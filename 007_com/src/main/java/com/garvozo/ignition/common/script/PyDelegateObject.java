/*
 * Wraps a Jython PyObject and forwards each method it overrides to that object, so at the Python
 * level the wrapper acts like the wrapped object: type, repr and str, calls, item and slice
 * access, attributes, comparisons, arithmetic, descriptors, pickling hooks and Java conversions
 * all run on the delegate. The only state is the single delegate reference fixed at construction,
 * so calls need no particular order. Subclasses change behavior by overriding chosen methods, and
 * any method they leave alone keeps the plain forwarding defined here. Because each call is passed
 * straight through, the delegate's results, exceptions and side effects reach the caller
 * unchanged.
 */
package com.garvozo.ignition.common.script;

import org.python.core.PyComplex;
import org.python.core.PyFloat;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.python.core.PyType;
import org.python.core.PyUnicode;
import org.python.core.ThreadState;

/**
 * A wrapper around a PyObject that simply delegates all method calls to the wrapped delegate.
 *
 * Override specific methods to change the behavior.
 */
@SuppressWarnings({"NullableProblems", "MethodDoesntCallSuperMethod"})
public class PyDelegateObject extends PyObject {

    // The wrapped object that receives every forwarded call; it is assigned once in the
    // constructor, never replaced, and subclasses may use it directly. A null delegate is not
    // rejected, so the first forwarded call on such a wrapper fails with a NullPointerException.
    protected final PyObject delegate;

    // Stores the reference without copying the object, so changes made to the delegate elsewhere
    // show through the wrapper, and writes made through the wrapper land on the delegate.
    public PyDelegateObject(final PyObject delegate) {
        this.delegate = delegate;
    }

    // Reports the delegate's Python type instead of a type of its own, so type checks that go
    // through getType see the wrapped object's type; PyDelegateReadOnly also uses this to name the
    // type in its error message.
    @Override
    public PyType getType() {
        return delegate.getType();
    }

    // The new type is set on the delegate, not on the wrapper; PyDelegateReadOnly overrides this
    // and the deletion below to refuse the change.
    @Override
    public void setType(final PyType type) {
        delegate.setType(type);
    }

    @Override
    public void delType() {
        delegate.delType();
    }

    // Gives the delegate's class object, matching getType so both views of the class agree.
    @Override
    public PyObject fastGetClass() {
        return delegate.fastGetClass();
    }

    // Initialization runs on the delegate with the positional and keyword arrays passed as given,
    // since the wrapper itself holds nothing to initialize.
    @Override
    public void dispatch__init__(final PyObject[] args, final String[] keywords) {
        delegate.dispatch__init__(args, keywords);
    }

    // repr, str and unicode text all come from the delegate, so printing the wrapper in Python
    // shows the wrapped object.
    @Override
    public PyString __repr__() {
        return delegate.__repr__();
    }

    // The Java toString also forwards, so logging or string concatenation of the wrapper shows the
    // delegate's text.
    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public PyString __str__() {
        return delegate.__str__();
    }

    @Override
    public void __ensure_finalizer__() {
        delegate.__ensure_finalizer__();
    }

    @Override
    public PyUnicode __unicode__() {
        return delegate.__unicode__();
    }

    // Uses the delegate's hash, so the wrapper and the object it wraps produce the same value in
    // Java hash-based collections.
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    // Equality is decided by the delegate's equals with the argument passed unchanged; the
    // wrapper's own identity is not consulted.
    @Override
    public boolean equals(final Object other) {
        return delegate.equals(other);
    }

    // Truthiness is the delegate's, so an empty wrapped sequence tests false in a Python if.
    @Override
    public boolean __nonzero__() {
        return delegate.__nonzero__();
    }

    // Conversion to a Java object of class c is done by the delegate, so the caller receives the
    // delegate's Java form and never the wrapper.
    @Override
    public Object __tojava__(final Class<?> c) {
        return delegate.__tojava__(c);
    }

    // Each __call__ overload forwards to the matching overload on the delegate: with or without a
    // ThreadState, for zero to four single arguments, an array, or an array plus keyword names.
    // Because every arity is overridden separately, a subclass that changes calling must override
    // each overload it needs, as PyMethodReturnWrapper does.
    @Override
    public PyObject __call__(final PyObject[] args, final String[] keywords) {
        return delegate.__call__(args, keywords);
    }

    // The ThreadState is passed on unchanged, so the delegate runs in the caller's interpreter
    // thread state.
    @Override
    public PyObject __call__(final ThreadState state, final PyObject[] args, final String[] keywords) {
        return delegate.__call__(state, args, keywords);
    }

    // arg1 goes first, ahead of the args array, in the form the delegate's overload takes.
    @Override
    public PyObject __call__(final PyObject arg1, final PyObject[] args, final String[] keywords) {
        return delegate.__call__(arg1, args, keywords);
    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg1, final PyObject[] args, final String[] keywords) {
        return delegate.__call__(state, arg1, args, keywords);
    }

    @Override
    public PyObject __call__(final PyObject[] args) {
        return delegate.__call__(args);
    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject[] args) {
        return delegate.__call__(state, args);
    }

    @Override
    public PyObject __call__() {
        return delegate.__call__();
    }

    @Override
    public PyObject __call__(final ThreadState state) {
        return delegate.__call__(state);
    }

    @Override
    public PyObject __call__(final PyObject arg0) {
        return delegate.__call__(arg0);
    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0) {
        return delegate.__call__(state, arg0);
    }

    @Override
    public PyObject __call__(final PyObject arg0, final PyObject arg1) {
        return delegate.__call__(arg0, arg1);
    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0, final PyObject arg1) {
        return delegate.__call__(state, arg0, arg1);
    }

    @Override
    public PyObject __call__(final PyObject arg0, final PyObject arg1, final PyObject arg2) {
        return delegate.__call__(arg0, arg1, arg2);
    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0, final PyObject arg1, final PyObject arg2) {
        return delegate.__call__(state, arg0, arg1, arg2);
    }

    @Override
    public PyObject __call__(final PyObject arg0, final PyObject arg1, final PyObject arg2, final PyObject arg3) {
        return delegate.__call__(arg0, arg1, arg2, arg3);
    }

    @Override
    public PyObject __call__(final ThreadState state, final PyObject arg0, final PyObject arg1, final PyObject arg2, final PyObject arg3) {
        return delegate.__call__(state, arg0, arg1, arg2, arg3);
    }

    // Expansion of star-args and the keyword dict is done by the delegate, whose own __call__ then
    // runs, so a __call__ override in a subclass of this wrapper is not reached by this path.
    @Override
    public PyObject _callextra(final PyObject[] args, final String[] keywords, final PyObject starargs, final PyObject kwargs) {
        return delegate._callextra(args, keywords, starargs, kwargs);
    }

    // These type-category checks answer for the delegate, so code asking whether the wrapper is
    // callable, numeric, a mapping, a sequence, an integer or an index gets the wrapped object's
    // answer.
    @Override
    public boolean isCallable() {
        return delegate.isCallable();
    }

    @Override
    public boolean isNumberType() {
        return delegate.isNumberType();
    }

    @Override
    public boolean isMappingType() {
        return delegate.isMappingType();
    }

    @Override
    public boolean isSequenceType() {
        return delegate.isSequenceType();
    }

    @Override
    public boolean isInteger() {
        return delegate.isInteger();
    }

    @Override
    public boolean isIndex() {
        return delegate.isIndex();
    }

    // Length comes from the delegate; the wrapper adds no items of its own.
    @Override
    public int __len__() {
        return delegate.__len__();
    }

    // The __finditem__ overloads forward for object, int and String keys; each returns whatever
    // the delegate returns for a missing key and applies no rule of its own.
    @Override
    public PyObject __finditem__(final PyObject key) {
        return delegate.__finditem__(key);
    }

    @Override
    public PyObject __finditem__(final int key) {
        return delegate.__finditem__(key);
    }

    @Override
    public PyObject __finditem__(final String key) {
        return delegate.__finditem__(key);
    }

    // __getitem__ keeps the delegate's behavior for a missing key or out-of-range index, including
    // the exception it raises.
    @Override
    public PyObject __getitem__(final int key) {
        return delegate.__getitem__(key);
    }

    @Override
    public PyObject __getitem__(final PyObject key) {
        return delegate.__getitem__(key);
    }

    // Item assignment and deletion change the delegate itself; PyDelegateReadOnly overrides these
    // to throw instead.
    @Override
    public void __setitem__(final PyObject key, final PyObject value) {
        delegate.__setitem__(key, value);
    }

    @Override
    public void __setitem__(final String key, final PyObject value) {
        delegate.__setitem__(key, value);
    }

    @Override
    public void __setitem__(final int key, final PyObject value) {
        delegate.__setitem__(key, value);
    }

    @Override
    public void __delitem__(final PyObject key) {
        delegate.__delitem__(key);
    }

    @Override
    public void __delitem__(final String key) {
        delegate.__delitem__(key);
    }

    // Slice reads, writes and deletes, with and without a step, forward with start, stop and step
    // passed as given, so the delegate does all bounds handling.
    @Override
    public PyObject __getslice__(final PyObject start, final PyObject stop, final PyObject step) {
        return delegate.__getslice__(start, stop, step);
    }

    @Override
    public void __setslice__(final PyObject start, final PyObject stop, final PyObject step, final PyObject value) {
        delegate.__setslice__(start, stop, step, value);
    }

    @Override
    public void __delslice__(final PyObject start, final PyObject stop, final PyObject step) {
        delegate.__delslice__(start, stop, step);
    }

    @Override
    public PyObject __getslice__(final PyObject start, final PyObject stop) {
        return delegate.__getslice__(start, stop);
    }

    @Override
    public void __setslice__(final PyObject start, final PyObject stop, final PyObject value) {
        delegate.__setslice__(start, stop, value);
    }

    @Override
    public void __delslice__(final PyObject start, final PyObject stop) {
        delegate.__delslice__(start, stop);
    }

    // Iteration uses the delegate's iterator, so items come from the delegate and are not wrapped.
    @Override
    public PyObject __iter__() {
        return delegate.__iter__();
    }

    // The Java Iterable is the delegate's as well, so Java for-each loops over the wrapper walk
    // the delegate's items.
    @Override
    public Iterable<PyObject> asIterable() {
        return delegate.asIterable();
    }

    @Override
    public PyObject __iternext__() {
        return delegate.__iternext__();
    }

    // Attribute lookup runs on the delegate, so methods found are bound to the delegate, and
    // calling them later acts on the delegate rather than going through this wrapper.
    @Override
    public PyObject __findattr_ex__(final String name) {
        return delegate.__findattr_ex__(name);
    }

    // Raising errors for missing or read-only attributes is left to the delegate, so the message
    // reflects the delegate.
    @Override
    public void noAttributeError(final String name) {
        delegate.noAttributeError(name);
    }

    @Override
    public void readonlyAttributeError(final String name) {
        delegate.readonlyAttributeError(name);
    }

    // Attribute assignment and deletion modify the delegate; PyDelegateReadOnly overrides both to
    // throw.
    @Override
    public void __setattr__(final String name, final PyObject value) {
        delegate.__setattr__(name, value);
    }

    @Override
    public void __delattr__(final String name) {
        delegate.__delattr__(name);
    }

    // dir() lists the delegate's attributes.
    @Override
    public PyObject __dir__() {
        return delegate.__dir__();
    }

    // Descriptor access is done by the delegate, with the container, and where given the place it
    // was found, passed unchanged.
    @Override
    public PyObject _doget(final PyObject container) {
        return delegate._doget(container);
    }

    @Override
    public PyObject _doget(final PyObject container, final PyObject wherefound) {
        return delegate._doget(container, wherefound);
    }

    @Override
    public boolean _doset(final PyObject container, final PyObject value) {
        return delegate._doset(container, value);
    }

    // Numeric coercion is done by the delegate, so mixed-type operations coerce as the wrapped
    // object would.
    @Override
    public Object __coerce_ex__(final PyObject o) {
        return delegate.__coerce_ex__(o);
    }

    // Comparisons pass other unchanged; when other is itself a wrapper, the delegate compares
    // against that wrapper, not against the object it wraps.
    @Override
    public int __cmp__(final PyObject other) {
        return delegate.__cmp__(other);
    }

    @Override
    public PyObject __eq__(final PyObject other) {
        return delegate.__eq__(other);
    }

    @Override
    public PyObject __ne__(final PyObject other) {
        return delegate.__ne__(other);
    }

    @Override
    public PyObject __le__(final PyObject other) {
        return delegate.__le__(other);
    }

    @Override
    public PyObject __lt__(final PyObject other) {
        return delegate.__lt__(other);
    }

    @Override
    public PyObject __ge__(final PyObject other) {
        return delegate.__ge__(other);
    }

    @Override
    public PyObject __gt__(final PyObject other) {
        return delegate.__gt__(other);
    }

    // The identity checks are answered by the delegate with o unchanged, so they test the delegate
    // against o rather than testing this wrapper.
    @Override
    public PyObject _is(final PyObject o) {
        return delegate._is(o);
    }

    @Override
    public PyObject _isnot(final PyObject o) {
        return delegate._isnot(o);
    }

    // Membership tests search the delegate.
    @Override
    public boolean __contains__(final PyObject o) {
        return delegate.__contains__(o);
    }

    // Formatting with a format spec is done by the delegate, so format() on the wrapper gives the
    // same text as on the wrapped object.
    @Override
    public PyObject __format__(final PyObject formatSpec) {
        return delegate.__format__(formatSpec);
    }

    @Override
    public PyObject __not__() {
        return delegate.__not__();
    }

    // Conversions to hex and octal text, int, long, float and complex, and truncation, all return
    // the delegate's values, not wrappers.
    @Override
    public PyString __hex__() {
        return delegate.__hex__();
    }

    @Override
    public PyString __oct__() {
        return delegate.__oct__();
    }

    @Override
    public PyObject __int__() {
        return delegate.__int__();
    }

    @Override
    public PyObject __long__() {
        return delegate.__long__();
    }

    @Override
    public PyFloat __float__() {
        return delegate.__float__();
    }

    @Override
    public PyComplex __complex__() {
        return delegate.__complex__();
    }

    @Override
    public PyObject __trunc__() {
        return delegate.__trunc__();
    }

    @Override
    public PyObject conjugate() {
        return delegate.conjugate();
    }

    // Bit length is the delegate's, so a wrapped integer 5 reports 3.
    @Override
    public int bit_length() {
        return delegate.bit_length();
    }

    // The unary operators and __index__ return the delegate's results, which are not wrapped.
    @Override
    public PyObject __pos__() {
        return delegate.__pos__();
    }

    @Override
    public PyObject __neg__() {
        return delegate.__neg__();
    }

    @Override
    public PyObject __abs__() {
        return delegate.__abs__();
    }

    @Override
    public PyObject __invert__() {
        return delegate.__invert__();
    }

    @Override
    public PyObject __index__() {
        return delegate.__index__();
    }

    // The three-argument power form, with the modulus in o3, forwards both operands as given.
    @Override
    public PyObject __pow__(final PyObject o2, final PyObject o3) {
        return delegate.__pow__(o2, o3);
    }

    // Each binary operator forwards together with its reflected (r) and in-place (i) forms.
    // Results are the delegate's own values and are not wrapped: for example __add__(1) on a
    // wrapped integer 2 returns the delegate's result 3, not a new wrapper.
    @Override
    public PyObject __add__(final PyObject other) {
        return delegate.__add__(other);
    }

    @Override
    public PyObject __radd__(final PyObject other) {
        return delegate.__radd__(other);
    }

    // The in-place forms return whatever object the delegate yields; when that is the delegate
    // itself, as for a mutable list, rebinding a name to the result drops the wrapper.
    @Override
    public PyObject __iadd__(final PyObject other) {
        return delegate.__iadd__(other);
    }

    @Override
    public PyObject __sub__(final PyObject other) {
        return delegate.__sub__(other);
    }

    @Override
    public PyObject __rsub__(final PyObject other) {
        return delegate.__rsub__(other);
    }

    @Override
    public PyObject __isub__(final PyObject other) {
        return delegate.__isub__(other);
    }

    @Override
    public PyObject __mul__(final PyObject other) {
        return delegate.__mul__(other);
    }

    @Override
    public PyObject __rmul__(final PyObject other) {
        return delegate.__rmul__(other);
    }

    @Override
    public PyObject __imul__(final PyObject other) {
        return delegate.__imul__(other);
    }

    // Both classic division and true division forward, so the delegate decides which semantics
    // apply.
    @Override
    public PyObject __div__(final PyObject other) {
        return delegate.__div__(other);
    }

    @Override
    public PyObject __rdiv__(final PyObject other) {
        return delegate.__rdiv__(other);
    }

    @Override
    public PyObject __idiv__(final PyObject other) {
        return delegate.__idiv__(other);
    }

    @Override
    public PyObject __floordiv__(final PyObject other) {
        return delegate.__floordiv__(other);
    }

    @Override
    public PyObject __rfloordiv__(final PyObject other) {
        return delegate.__rfloordiv__(other);
    }

    @Override
    public PyObject __ifloordiv__(final PyObject other) {
        return delegate.__ifloordiv__(other);
    }

    @Override
    public PyObject __truediv__(final PyObject other) {
        return delegate.__truediv__(other);
    }

    @Override
    public PyObject __rtruediv__(final PyObject other) {
        return delegate.__rtruediv__(other);
    }

    @Override
    public PyObject __itruediv__(final PyObject other) {
        return delegate.__itruediv__(other);
    }

    @Override
    public PyObject __mod__(final PyObject other) {
        return delegate.__mod__(other);
    }

    @Override
    public PyObject __rmod__(final PyObject other) {
        return delegate.__rmod__(other);
    }

    @Override
    public PyObject __imod__(final PyObject other) {
        return delegate.__imod__(other);
    }

    // divmod and its reflected and in-place forms give the delegate's quotient-remainder result;
    // for a wrapped 7 and argument 2 that is the delegate's (3, 1).
    @Override
    public PyObject __divmod__(final PyObject other) {
        return delegate.__divmod__(other);
    }

    @Override
    public PyObject __rdivmod__(final PyObject other) {
        return delegate.__rdivmod__(other);
    }

    @Override
    public PyObject __idivmod__(final PyObject other) {
        return delegate.__idivmod__(other);
    }

    @Override
    public PyObject __pow__(final PyObject other) {
        return delegate.__pow__(other);
    }

    @Override
    public PyObject __rpow__(final PyObject other) {
        return delegate.__rpow__(other);
    }

    @Override
    public PyObject __ipow__(final PyObject other) {
        return delegate.__ipow__(other);
    }

    // Shift and bitwise operators follow the same pattern, with any type error raised by the
    // delegate.
    @Override
    public PyObject __lshift__(final PyObject other) {
        return delegate.__lshift__(other);
    }

    @Override
    public PyObject __rlshift__(final PyObject other) {
        return delegate.__rlshift__(other);
    }

    @Override
    public PyObject __ilshift__(final PyObject other) {
        return delegate.__ilshift__(other);
    }

    @Override
    public PyObject __rshift__(final PyObject other) {
        return delegate.__rshift__(other);
    }

    @Override
    public PyObject __rrshift__(final PyObject other) {
        return delegate.__rrshift__(other);
    }

    @Override
    public PyObject __irshift__(final PyObject other) {
        return delegate.__irshift__(other);
    }

    @Override
    public PyObject __and__(final PyObject other) {
        return delegate.__and__(other);
    }

    @Override
    public PyObject __rand__(final PyObject other) {
        return delegate.__rand__(other);
    }

    @Override
    public PyObject __iand__(final PyObject other) {
        return delegate.__iand__(other);
    }

    @Override
    public PyObject __or__(final PyObject other) {
        return delegate.__or__(other);
    }

    @Override
    public PyObject __ror__(final PyObject other) {
        return delegate.__ror__(other);
    }

    @Override
    public PyObject __ior__(final PyObject other) {
        return delegate.__ior__(other);
    }

    @Override
    public PyObject __xor__(final PyObject other) {
        return delegate.__xor__(other);
    }

    @Override
    public PyObject __rxor__(final PyObject other) {
        return delegate.__rxor__(other);
    }

    @Override
    public PyObject __ixor__(final PyObject other) {
        return delegate.__ixor__(other);
    }

    // The Java-side call helpers forward as well; _jcallexc can throw any Throwable the delegate
    // throws, and _jthrow raises the given throwable through the delegate.
    @Override
    public PyObject _jcallexc(final Object[] args) throws Throwable {
        return delegate._jcallexc(args);
    }

    @Override
    public void _jthrow(final Throwable t) {
        delegate._jthrow(t);
    }

    @Override
    public PyObject _jcall(final Object[] args) {
        return delegate._jcall(args);
    }

    // Invoking a method by name looks it up and calls it on the delegate, so overrides in
    // subclasses of this wrapper take no part.
    @Override
    public PyObject invoke(final String name, final PyObject[] args, final String[] keywords) {
        return delegate.invoke(name, args, keywords);
    }

    @Override
    public PyObject invoke(final String name, final PyObject[] args) {
        return delegate.invoke(name, args);
    }

    @Override
    public PyObject invoke(final String name) {
        return delegate.invoke(name);
    }

    @Override
    public PyObject invoke(final String name, final PyObject arg1) {
        return delegate.invoke(name, arg1);
    }

    @Override
    public PyObject invoke(final String name, final PyObject arg1, final PyObject arg2) {
        return delegate.invoke(name, arg1, arg2);
    }

    @Override
    public PyObject invoke(final String name, final PyObject arg1, final PyObject[] args, final String[] keywords) {
        return delegate.invoke(name, arg1, args, keywords);
    }

    // The instance dict is the delegate's, so reading it gives the delegate's attributes, and
    // replacing or deleting it changes the delegate; PyDelegateReadOnly overrides setDict and
    // delDict to throw.
    @Override
    public PyObject fastGetDict() {
        return delegate.fastGetDict();
    }

    @Override
    public PyObject getDict() {
        return delegate.getDict();
    }

    @Override
    public void setDict(final PyObject newDict) {
        delegate.setDict(newDict);
    }

    @Override
    public void delDict() {
        delegate.delDict();
    }

    // These descriptor flags answer for the delegate, so the wrapper counts as a data descriptor
    // exactly when the wrapped object does.
    @Override
    public boolean implementsDescrGet() {
        return delegate.implementsDescrGet();
    }

    @Override
    public boolean implementsDescrSet() {
        return delegate.implementsDescrSet();
    }

    @Override
    public boolean implementsDescrDelete() {
        return delegate.implementsDescrDelete();
    }

    @Override
    public boolean isDataDescr() {
        return delegate.isDataDescr();
    }

    // Descriptor get, set and delete forward with obj, type and value unchanged;
    // PyDelegateReadOnly refuses __set__ but still allows __delete__.
    @Override
    public PyObject __get__(final PyObject obj, final PyObject type) {
        return delegate.__get__(obj, type);
    }

    @Override
    public void __set__(final PyObject obj, final PyObject value) {
        delegate.__set__(obj, value);
    }

    @Override
    public void __delete__(final PyObject obj) {
        delegate.__delete__(obj);
    }

    // Pickling hooks forward, so reducing the wrapper yields a reduction that describes the
    // delegate rather than this wrapper.
    @Override
    public PyObject __reduce__() {
        return delegate.__reduce__();
    }

    @Override
    public PyObject __reduce_ex__(final int arg) {
        return delegate.__reduce_ex__(arg);
    }

    @Override
    public PyObject __reduce_ex__() {
        return delegate.__reduce_ex__();
    }

    @Override
    public PyTuple __getnewargs__() {
        return delegate.__getnewargs__();
    }

    // Conversions to Java strings and names are computed from the delegate's value, and any
    // ConversionException comes unchanged from the delegate.
    @Override
    public String asString(final int index) throws ConversionException {
        return delegate.asString(index);
    }

    @Override
    public String asString() {
        return delegate.asString();
    }

    @Override
    public String asStringOrNull(final int index) throws ConversionException {
        return delegate.asStringOrNull(index);
    }

    @Override
    public String asStringOrNull() {
        return delegate.asStringOrNull();
    }

    @Override
    public String asName(final int index) throws ConversionException {
        return delegate.asName(index);
    }

    // int, long and double conversions likewise come from the delegate, so overflow or type errors
    // are the delegate's.
    @Override
    public int asInt(final int index) throws ConversionException {
        return delegate.asInt(index);
    }

    @Override
    public int asInt() {
        return delegate.asInt();
    }

    @Override
    public long asLong(final int index) throws ConversionException {
        return delegate.asLong(index);
    }

    @Override
    public long asLong() {
        return delegate.asLong();
    }

    @Override
    public double asDouble() {
        return delegate.asDouble();
    }

    // Index conversion forwards; the overload with err passes that error object to the delegate
    // unchanged.
    @Override
    public int asIndex() {
        return delegate.asIndex();
    }

    @Override
    public int asIndex(final PyObject err) {
        return delegate.asIndex(err);
    }

}
