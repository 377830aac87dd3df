/*
 * Captures a full generic type at runtime through Gson's type utilities. The no-argument
 * constructor reads the type argument of the subclass's generic superclass, and the other
 * constructor takes a Type directly. Either way the type is canonicalized, its raw class is
 * derived and its hash is cached. Equality compares the canonical types.
 */
package typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

public class TypeToken<T> {
   public final Class<? super T> rawType;
   public final Type type;
   public final int hash;

   public TypeToken() {
      Type superClass = getClass().getGenericSuperclass();
      // A plain new TypeToken() has a Class as its superclass and throws. Callers must subclass
      // with a type argument, as in new TypeToken<List<String>>() {}.
      if (superClass instanceof Class) {
         throw new RuntimeException("Missing type parameter.");
      } else {
         this.type = $Gson$Types.canonicalize(((ParameterizedType)superClass).getActualTypeArguments()[0]);
         this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
         this.hash = this.type.hashCode();
      }
   }

   public TypeToken(Type type) {
      this.type = $Gson$Types.canonicalize((Type)Objects.requireNonNull(type));
      this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
      this.hash = this.type.hashCode();
   }

   @Override
   public final boolean equals(Object o) {
      return o instanceof TypeToken && $Gson$Types.equals(this.type, ((TypeToken)o).type);
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }

   @Override
   public final String toString() {
      return $Gson$Types.typeToString(type);
   }
}
