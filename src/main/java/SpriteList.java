/**
 * Keeps an ordered, growable list of Sprite references in an array whose first count slots are
 * live, while slots past count may still hold older references. The array starts at 10 slots and
 * grows by 20 when full, and insert, add and remove shift entries to keep the live part
 * contiguous.
 */
public class SpriteList {
		
	public Sprite []sprites;
	public int count;
	
	public SpriteList()
	{
		sprites = new Sprite[10];
	}
	
	public void copyTo( SpriteList target )
	{
		// Reallocates the target only when it is too small, sizing it to this list's array length;
		// otherwise live entries overwrite the target in place.
		if( target.sprites.length < this.count)
		{
			target.sprites = new Sprite[sprites.length];
		}
		System.arraycopy(sprites, 0, target.sprites, 0, this.count);
		target.count = this.count;
	}

	public Sprite getSprite( int index )
	{
		return sprites[index];
	}

	public void insert( Sprite sprite, int index )
	{

		if( count+1 > sprites.length)
		{
			Sprite []tmp = new Sprite[sprites.length+20];
			System.arraycopy(sprites, 0, tmp, 0, this.count);
			sprites = null;	
			sprites = tmp;
		}
		
		// Shifts entries from index onward one slot right; index must lie between 0 and count.
		System.arraycopy(sprites, index, sprites, index+1, this.count-index);
		sprites[ index ] = sprite;
		this.count++;
	}
	
	public void add( Sprite sprite )
	{		

		if( count+1 > sprites.length)
		{
			Sprite []tmp = new Sprite[sprites.length+20];
			System.arraycopy(sprites, 0, tmp, 0, this.count);
			sprites = null;	
			sprites = tmp;
		}
		sprites[ count++] = sprite;
	}
	
	public void remove( Sprite sprite )
	{
		
		if( count == 1 && sprites[0] == sprite)
		{
			count = 0;
			return;
		}
		
		// Only the first matching reference is removed; a sprite not in the list leaves it
		// unchanged.
		int index = -1;
		for( int i = 0; i < this.count; i++)
		{
			if( sprites[i] == sprite)
			{
				index = i;
				break;
			}
		}
		
		if( index != -1 )
		{
			System.arraycopy(sprites, index+1, sprites, index, this.count-(index+1));
			count--;
		}
	}
	
	public void clear()
	{
		// Only resets count; the array keeps its references.
		count = 0;
	}
	

}
