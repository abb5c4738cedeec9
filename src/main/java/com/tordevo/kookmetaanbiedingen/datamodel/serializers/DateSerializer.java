/*
 * Gson adapter that reads and writes Date values as strings through the formatter from
 * KMAUtil.getJsonDateFormatter, so both directions use one format.
 */
package com.tordevo.kookmetaanbiedingen.datamodel.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

public class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date>
{
	@Override
	public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		// Stays null when the string does not match the formatter's pattern, because the
		// ParseException is caught and dropped. The caller then gets a null Date instead of an
		// exception.
		Date date = null;
		try
		{
			date = KMAUtil.getJsonDateFormatter().parse(jsonElement.getAsString());
		}
		catch (ParseException e)
		{

		}
		return date;
	}

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
	{
		// The formatter is fetched from KMAUtil on every call.
		return new JsonPrimitive(KMAUtil.getJsonDateFormatter().format(date));
	}
}
