package com.selravo.notfall.alarm;

import android.content.Context;

import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ServiceTypeTranslator {
	
	private static final String logTag = ServiceTypeTranslator.class.getSimpleName();
	
	/**
	 * The four lists are parallel: index i is the same service type in each. That index is also
	 * the position in the urgent, specialists and police resource arrays concatenated in that
	 * order. Adding or reordering an entry needs the same change in all four lists and in the
	 * resources.
	 */
	private static List<String> italianTypes = new LinkedList<String>() {
		{
			add("ospedale");
			add("farmacia");
			add("pediatra");
			add("Allergologia");
			add("medico generale");
			add("Oftalmologia");
			add("chirurgia");
			add("dialisi");
			add("ginecologi");
			add("otorinolaringoiatra");
			add("dermatologo");
			add("Malattie infettive");
			add("internista");
			add("cardiologia");
			add("medicina d'urgenza");
			add("reumatologia");
			add("medicina dello sport");
			add("trattamento della dipendenza");
			add("trattamento del tinnito");
			add("chirurgia f d'urgenza");
			add("urologia");
			add("dentista");
			add("oncologo");
			add("neurologo");
			add("psichiatra");
			add("psicologo");
			add("chiropratico");
			add("polizia");
		}};
	
	private static List<String> englishTypes = new LinkedList<String>() {
		{
			add("the hospital");
			add("pharmacy");
			add("Pediatrician");
			add("Allergologie");
			add("Doctor");
			add("Ophthalmology");
			add("Surgery");
			add("Dialysis");
			add("Gynecologist");
			add("Ear Nose Throat");
			add("Dermatology");
			add("Infectious");
			add("Internist");
			add("Cardiology");
			add("Emergency");
			add("Rheumatology");
			add("Sports Medicine");
			add("Addiction Counseling");
			add("Tinnitus Treatment");
			add("Trauma Surgery");
			add("Urology");
			add("Dentist");
			add("Oncologist");
			add("Neurologist");
			add("Psychiatrist");
			add("Psychologist");
			add("Chiropractor");
			add("police");
		}};
	
	private static List<String> spanishTypes = new LinkedList<String>() {
		{
			add("el hospital");
			add("farmacia");
			add("Pediatra");
			add("Alergología");
			add("El médico de");
			add("Oftalmología");
			add("cirugía");
			add("diálisis");
			add("ginecólogos");
			add("otorrino");
			add("dermatólogo");
			add("Enfermedades infecciosas");
			add("internista");
			add("cardiología");
			add("medicina de emergencia");
			add("reumatología");
			add("La medicina deportiva");
			add("Tratamiento de la adicción");
			add("tratamiento de acúfenos");
			add("cirugía de trauma");
			add("urología");
			add("dentista");
			add("oncólogo");
			add("neurólogo");
			add("psiquiatra");
			add("psicólogo");
			add("quiropráctico");
			add("policía");
		}};
	
	private static List<String> frenchTypes = new LinkedList<String>() {
		{
			add("hôpital");
			add("pharmacie");
			add("pédiatre");
			add("Allergologie");
			add("docteur");
			add("Ophtalmologie");
			add("chirurgie");
			add("dialyse");
			add("gynécologues");
			add("oto-rhino");
			add("dermatologiste");
			add("Maladies infectieuses");
			add("interniste");
			add("cardiologie");
			add("médecine d'urgence");
			add("rhumatologie");
			add("médecine du sport");
			add("Le traitement de la toxicomanie");
			add("le traitement des acouphènes");
			add("chirurgie traumatologique");
			add("urologie");
			add("dentiste");
			add("oncologiste");
			add("neurologue");
			add("psychiatre");
			add("psychologue");
			add("chiropracteur");
			add("police");
		}};
	
	/**
	 * Returns a list of the police types (in local language).
	 * 
	 * @param context the context
	 * @return the list
	 */
	public static List<String> getPoliceTypes(Context context) {
		// Returns a sorted copy. Its order differs from the resource order, so its positions
		// cannot index the translation lists.
		List<String> array = new LinkedList<String>(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_police)));
		
		// sort the list
		Collections.sort(array);
		
		return array;
	}
	
	/**
	 * Returns a list of the specialists types (in local language).
	 * 
	 * @param context the context
	 * @return the list
	 */
	public static List<String> getSpecialistTypes(Context context) {
		List<String> array = new LinkedList<String>(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_specialists)));
		
		// sort the list
		Collections.sort(array);
		
		return array;
	}
	
	/**
	 * Returns a list of the urgent types (in local language).
	 * 
	 * @param context the context
	 * @return the list
	 */
	public static List<String> getUrgentTypes(Context context) {
		List<String> array = new LinkedList<String>(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_urgent)));
		
		// sort the list
		Collections.sort(array);
		
		return array;
	}
	
	/**
	 * Translates a given string into a different language.
	 * 
	 * @param context the context
	 * @param language the language code
	 * @param originalText the text to translate
	 * @return the translated text
	 */
	public static String translate(Context context, String language, String originalText) {
		
		AppLog.info(logTag, "Getting translated string '"+originalText+"' for language '"+language+"'");
		
		// find the position of the text in the local type lists
		List<String> resource = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_urgent)));
		// The concatenation order urgent, specialists, police defines pos and must match the list
		// order above.
		resource.addAll(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_specialists)));
		resource.addAll(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_police)));
		int pos;
		
		// Exact, case-sensitive linear search. The no-match return runs after the equality test,
		// so a match on the last element still breaks out with pos pointing at it.
		for(pos = 0; pos < resource.size(); pos++) {
			if(resource.get(pos).equals(originalText)) {
				break;
			}
			
			// return string as we found no corresponding type
			if(pos == resource.size()-1) {
				return originalText;
			}
		}
		
		// A null language makes the switch throw NullPointerException. "de" and unlisted languages
		// get the input back unchanged.
		switch(language) {
		
		case "de":
			return originalText;
		case "fr":
			return frenchTypes.get(pos);
		case "es":
			return spanishTypes.get(pos);
		case "it":
			return italianTypes.get(pos);
		case "en":
		case "gb":
		case "us": 
			return englishTypes.get(pos);
		default:
			return originalText;
		}
	}
	
	/**
	 * Translates a given string into a different language.
	 * 
	 * For languages without a translation the last known address is appended to the text.
	 * 
	 * @param context the context
	 * @param language the language code
	 * @param originalText the text to translate
	 * @return the translated text, or the text with the address appended
	 */
	public static String translateWithDetails(Context context, String language, String originalText) {
		
		AppLog.info(logTag, "Getting translated string '"+originalText+"' for language '"+language+"'");
		
		// find the position of the text in the local type lists
		List<String> resource = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_urgent)));
		resource.addAll(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_specialists)));
		resource.addAll(Arrays.asList(context.getResources().getStringArray(R.array.next_doctor_values_police)));
		int pos;
		
		for(pos = 0; pos < resource.size(); pos++) {
			if(resource.get(pos).equals(originalText)) {
				break;
			}
			
			// return string as we found no corresponding type
			if(pos == resource.size()-1) {
				return originalText;
			}
		}
		
		// There is no "de" case here. German falls to default like every language without a list.
		switch(language) {
		
		case "fr":
			return frenchTypes.get(pos);
		case "es":
			return spanishTypes.get(pos);
		case "it":
			return italianTypes.get(pos);
		case "en":
		case "gb":
		case "us":
			return englishTypes.get(pos);
		default:
			// The address is appended only when LocationHelper has a last address with non-empty
			// text, e.g. "X" becomes "X, " followed by that address.
			if((LocationHelper.getInstance().getLastAddress() != null) && !LocationHelper.getInstance().getLastAddress().getAddress().isEmpty()) {
				return originalText+", "+LocationHelper.getInstance().getLastAddress().getAddress();
			}
			return originalText;
		}
	}
}
