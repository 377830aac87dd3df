package typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import reflection.TypeUtil;

public class TypeToken<T> {
   public final Class<? super T> rawType;
   public final Type type;
   public final int hash;

   public TypeToken() {
      Type superClass = getClass().getGenericSuperclass();
      if (superClass instanceof Class) {
         throw new RuntimeException("Missing type parameter.");
      } else {
         this.type = TypeUtil.canonicalize(((ParameterizedType)superClass).getActualTypeArguments()[0]);
         this.rawType = (Class<? super T>) TypeUtil.getRawType(this.type);
         this.hash = this.type.hashCode();
      }
   }

   public TypeToken(Type type) {
      this.type = TypeUtil.canonicalize((Type)Objects.requireNonNull(type));
      this.rawType = (Class<? super T>) TypeUtil.getRawType(this.type);
      this.hash = this.type.hashCode();
   }

   @Override
   public final boolean equals(Object o) {
      return o instanceof TypeToken && TypeUtil.equal(this.type, ((TypeToken)o).type);
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }

   @Override
   public final String toString() {
      return TypeUtil.typeToString(type);
   }
}
