/*
 * Parses a JVM generic signature and reports each part to a SignatureVisitor as callbacks. accept
 * covers class and method signatures, and acceptType covers a single type. Both rely on readType,
 * which returns the index just past the type it read, so callers chain positions through it.
 */
package com.obvivio.sforce.externals.org.objectweb.asm.signature;

import org.objectweb.asm.signature.SignatureVisitor;

public class SignatureReader {
   private final String signature;

   public SignatureReader(String signature) {
      this.signature = signature;
   }

   public void accept(SignatureVisitor v) {
      String signature = this.signature;
      int len = signature.length();
      int pos = 0;
      char c;
      // A leading '<' (60) opens the formal type parameters: each is a name, then ':' (58) and its
      // bounds, and '>' (62) ends the list.
      if(signature.charAt(0) == 60) {
         // pos stays one past the first character of each formal parameter name
         pos = 2;

         do {
            // Example "<T:Ljava/lang/Object;>": tmp is 2, giving name "T"; the bound read from
            // index 3 returns 21, where '>' ends the loop.
            int tmp = signature.indexOf(58, pos);
            v.visitFormalTypeParameter(signature.substring(pos - 1, tmp));
            pos = tmp + 1;
            c = signature.charAt(pos);
            // Any other character leaves the class bound empty, as in "T::" where only interface
            // bounds follow.
            if(c == 76 || c == 91 || c == 84) {
               pos = readType(signature, pos, v.visitClassBound());
            }

            // The character read after the last bound is either '>' or the next name's first
            // letter, which keeps pos one past it.
            while((c = signature.charAt(pos++)) == 58) {
               pos = readType(signature, pos, v.visitInterfaceBound());
            }
         } while(c != 62);
      }

      if(signature.charAt(pos) == 40) {
         ++pos;

         while(true) {
            // ')' ends the parameters; exception types then run to the end, each behind one marker
            // character that pos + 1 skips.
            if(signature.charAt(pos) == 41) {
               for(pos = readType(signature, pos + 1, v.visitReturnType()); pos < len; pos = readType(signature, pos + 1, v.visitExceptionType())) {
                  ;
               }
               break;
            }

            pos = readType(signature, pos, v.visitParameterType());
         }
      } else {
         for(pos = readType(signature, pos, v.visitSuperclass()); pos < len; pos = readType(signature, pos, v.visitInterface())) {
            ;
         }
      }

   }

   public void acceptType(SignatureVisitor v) {
      readType(this.signature, 0, v);
   }

   private static int readType(String signature, int pos, SignatureVisitor v) {
      char c;
      switch(c = signature.charAt(pos++)) {
      case 'B':
      case 'C':
      case 'D':
      case 'F':
      case 'I':
      case 'J':
      case 'S':
      case 'V':
      case 'Z':
         v.visitBaseType(c);
         return pos;
      default:
         // The loop leaves only by return at ';', so this case never falls through.
         int start = pos;
         boolean visited = false;
         boolean inner = false;

         loop:
         while(true) {
            switch(c = signature.charAt(pos++)) {
            case '.':
            case ';':
               // A name already reported at '<' is not repeated, so "Ljava/util/List<*>;" ends
               // with only visitEnd.
               if(!visited) {
                  String name = signature.substring(start, pos - 1);
                  if(inner) {
                     v.visitInnerClassType(name);
                  } else {
                     v.visitClassType(name);
                  }
               }

               if(c == 59) {
                  v.visitEnd();
                  return pos;
               }

               start = pos;
               visited = false;
               inner = true;
               break;
            case '<':
               String name = signature.substring(start, pos - 1);
               if(inner) {
                  v.visitInnerClassType(name);
               } else {
                  v.visitClassType(name);
               }

               visited = true;

               while(true) {
                  switch(c = signature.charAt(pos)) {
                  case '*':
                     ++pos;
                     v.visitTypeArgument();
                     break;
                  case '+':
                  case '-':
                     pos = readType(signature, pos + 1, v.visitTypeArgument(c));
                     break;
                  case '>':
                     // pos still points at '>', which the outer read consumes and skips.
                     continue loop;
                  default:
                     pos = readType(signature, pos, v.visitTypeArgument('='));
                  }
               }
            }
         }
      case 'T':
         int end = signature.indexOf(59, pos);
         v.visitTypeVariable(signature.substring(pos, end));
         return end + 1;
      case '[':
         return readType(signature, pos, v.visitArrayType());
      }
   }
}
