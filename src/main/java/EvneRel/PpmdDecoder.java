/*
 * Decodes PPMd data one step at a time, driven by a state field. State 0 reads a 16-bit header and
 * builds the model, state 1 decodes, state 14 restarts the model and decodes once after
 * requestEnd, and state 7 means done. An out-of-input error makes a step return false instead of
 * throwing.
 */
package EvneRel;

class PpmdDecoder extends DecoderBase {
   private long inputSize = 0L;
   private PpmdModel model;

   public PpmdDecoder(long inputSize) {
      this.inputSize = inputSize;
   }

   @Override
   protected boolean decodeStep() {
      try {
         switch(this.state) {
         case 0:
            int initInfo = this.input.readBits(16);
            if (initInfo == -1) {
               throw new StreamException(130, "Out of input.");
            } else {
               // The low 4 bits give the order and the next 8 bits the allocation size, each plus
               // one: 0x0123 gives order 4 and size 19.
               int order = (initInfo & 15) + 1;
               int allocSize = (initInfo >> 4 & 255) + 1;
               if (order >= 2 && order <= 16) {
                  if (allocSize >= 1 && allocSize <= 256) {
                     this.model = new PpmdModel(order, allocSize);
                     if (!this.model.allocate(this.inputSize - 2L)) {
                        throw new StreamException(153, "Memory allocation for PPMd failed!");
                     }

                     this.state = 1;
                     break;
                  } else {
                     throw new StreamException(101, "Bad allocation size.");
                  }
               } else {
                  throw new StreamException(101, "Bad model order.");
               }
            }
         case 1:
            break;
         case 7:
            return false;
         case 14:
            this.model.restart(0);
            this.model.decode(this.input, this.output);
            this.state = 7;
            return true;
         default:
            throw new StreamException(199, "End of case statement!");
         }

         // Result 1 moves to state 7 and returns true. Any other result returns false and leaves
         // the state as it is, so the next step decodes again.
         switch(this.model.decode(this.input, this.output)) {
         case 0:
            return false;
         case 1:
            this.state = 7;
            return true;
         case 2:
            return false;
         default:
            return false;
         }
      } catch (StreamException streamError) {
         if (streamError.getCode() != 130) {
            throw streamError;
         } else {
            return false;
         }
      } catch (Exception e) {
         throw new StreamException(101, "Error decoding compressed data.");
      }
   }

   @Override
   public void requestEnd() {
      this.state = 14;
   }
}
